package com.calvovia.mqbt;

import com.calvovia.mqbt.model.CommProfile;
import com.calvovia.mqbt.store.CommProfileStore;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test fixture: a stand-in queue manager in a test's folder, a comm profile for it, and plain
 * puts and browses.
 */
public final class Fixture
{
    private Fixture()
    {
    }

    /**
     * Makes the stand-in queue manager qm under dir (the root for the whole JVM) with the named
     * local queues, and a comm profile file holding profile P1 for it.
     *
     * @return the comm profile file
     */
    public static String queueManager(Path dir, String qm, String... localQueues) throws Exception
    {
        System.setProperty("mqbt.qmgr.root", dir.resolve("qmgrs").toString());
        Path queues = Files.createDirectories(dir.resolve("qmgrs").resolve(qm).resolve("queues"));
        for (String q : localQueues)
        {
            Files.writeString(queues.resolve(q + ".properties"), "TYPE=LOCAL\n");
        }
        CommProfile profile = new CommProfile();
        profile.queueManagerName = qm;
        CommProfileStore store = new CommProfileStore();
        store.putProfile("P1", profile);
        String file = dir.resolve("profiles.properties").toString();
        store.save(file);
        return file;
    }

    /**
     * Puts one text message per body.
     */
    public static void put(String qm, String queue, String... bodies) throws Exception
    {
        MQQueueManager manager = new MQQueueManager(qm);
        MQQueue q = manager.accessQueue(queue, MQConstants.MQOO_OUTPUT, null, null, null);
        for (String body : bodies)
        {
            MQMessage msg = new MQMessage();
            msg.format = MQConstants.MQFMT_STRING;
            msg.write(body.getBytes(StandardCharsets.UTF_8));
            q.put(msg, new MQPutMessageOptions());
        }
        q.close();
        manager.disconnect();
    }

    /**
     * @return the bodies on the queue, in queue order, leaving them there
     */
    public static List<String> bodies(String qm, String queue) throws Exception
    {
        List<String> result = new ArrayList<String>();
        MQQueueManager manager = new MQQueueManager(qm);
        MQQueue q = manager.accessQueue(queue, MQConstants.MQOO_BROWSE, null, null, null);
        MQGetMessageOptions gmo = new MQGetMessageOptions();
        gmo.options = MQConstants.MQGMO_BROWSE_FIRST;
        try
        {
            while (true)
            {
                MQMessage msg = new MQMessage();
                q.get(msg, gmo);
                byte[] b = new byte[msg.getMessageLength()];
                msg.readFully(b);
                result.add(new String(b, StandardCharsets.UTF_8));
                gmo.options = MQConstants.MQGMO_BROWSE_NEXT;
            }
        }
        catch (MQException e)
        {
            if (e.reasonCode != MQConstants.MQRC_NO_MSG_AVAILABLE)
                throw e;
        }
        q.close();
        manager.disconnect();
        return result;
    }
}
