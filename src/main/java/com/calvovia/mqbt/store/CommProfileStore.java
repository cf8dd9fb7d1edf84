package com.calvovia.mqbt.store;

import com.calvovia.mqbt.MQBT;
import com.calvovia.mqbt.model.CommProfile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The comm profile file: a Java properties file with one key per profile field, written as
 * "profile name.field name=value". A profile's keys are exactly its name and a CommProfile field's,
 * so a name that starts another ("P1", "P1.X") is a profile of its own.
 */
public class CommProfileStore
{
    private Logger logger = Logger.getLogger(MQBT.class);
    private Properties properties = new Properties();

    /**
     * Loads the profiles of the file. A file that cannot be read leaves the store empty.
     */
    public void load(String path)
    {
        properties.clear();
        try (InputStream in = new FileInputStream(path))
        {
            properties.load(in);
        }
        catch (Exception e)
        {
            logger.error("CommProfileStore : load : " + path + " : " + e.getLocalizedMessage());
        }
    }

    /**
     * @return the named profile, or null when the file has none of that name
     */
    public CommProfile getProfile(String name)
    {
        String prefix = name + ".";
        if (Arrays.stream(CommProfile.class.getFields()).noneMatch(f -> properties.containsKey(prefix + f.getName())))
        {
            return null;
        }
        CommProfile profile = new CommProfile();
        for (Field field : CommProfile.class.getFields())
        {
            try
            {
                String value = properties.getProperty(prefix + field.getName());
                if (value == null)
                    continue;
                if (field.getType() == int.class)
                    field.setInt(profile, Integer.parseInt(value));
                else if (field.getType() == boolean.class)
                    field.setBoolean(profile, Boolean.parseBoolean(value));
                else if (field.getType() == char.class)
                    field.setChar(profile, value.isEmpty() ? ' ' : value.charAt(0));
                else
                    field.set(profile, value);
            }
            catch (Exception e)
            {
                logger.error("CommProfileStore : getProfile : " + name + " : " + field.getName() + " : " + e.getLocalizedMessage());
            }
        }
        profile.name = name;
        return profile;
    }

    /**
     * Adds the profile under the name, or replaces the one of that name.
     */
    public void putProfile(String name, CommProfile profile)
    {
        String prefix = name + ".";
        try
        {
            for (Field field : CommProfile.class.getFields())
            {
                properties.remove(prefix + field.getName());
                Object value = field.get(profile);
                if (value != null && !"name".equals(field.getName()))
                    properties.setProperty(prefix + field.getName(), String.valueOf(value));
            }
        }
        catch (IllegalAccessException e)
        {
            logger.error("CommProfileStore : putProfile : " + name + " : " + e.getLocalizedMessage());
        }
    }

    public void save(String path)
    {
        try (OutputStream out = new FileOutputStream(path))
        {
            properties.store(out, "MQBT comm profiles");
        }
        catch (Exception e)
        {
            logger.error("CommProfileStore : save : " + path + " : " + e.getLocalizedMessage());
        }
    }
}
