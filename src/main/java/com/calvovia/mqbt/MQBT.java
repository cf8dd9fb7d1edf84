/*
 * Runs the mqbt command line: the first argument picks a command from a fixed table, and the
 * remaining arguments go to that command's class. main calls dispatch. dispatch first fills the
 * host-name system properties, then looks up the name, builds the class by reflection through a
 * constructor taking a String array, and calls its no-argument entry method. A missing or unknown
 * name logs a usage line listing every command, and main then exits with status 1. Exceptions
 * thrown inside a command reach main unwrapped.
 */
package com.calvovia.mqbt;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Starts mqbt: "mqbt Command options". The command's class is made with the remaining arguments,
 * then its entry method runs.
 */
public class MQBT
{
    /** Command name, then its class (under com.calvovia.mqbt) and entry method. */
    private static final Map<String, String[]> COMMANDS = new LinkedHashMap<String, String[]>();

    /**
     * Fills the table once, when the class loads. The LinkedHashMap keeps this order, which is
     * also the order of the names in the usage line. Lookups on String keys are case-sensitive, so
     * "copy" is not found.
     */
    static
    {
        command("AddProfile", "alterprofile.AddProfileCommand", "saveProfile");
        command("AlterProfile", "alterprofile.AlterProfile", "saveProfile");
        command("CheckUp", "checkup2.CheckUp", "run");
        command("ClearQByID", "cli.ClearQByIdCommand", "run");
        command("ClearQByString", "cli.ClearQByStringCommand", "run");
        command("ClearQByTime", "cli.ClearQueueByTime", "execute");
        command("Copy", "cli.CopyQueue", "execute");
        command("Delete", "cli.DeleteCommand", "execute");
        command("Duplicate", "cli.DuplicateCommand", "execute");
        command("Export", "cli.ExportCommand", "execute");
        command("Find", "cli.FindCommand", "execute");
        command("Insert", "cli.InsertCommand", "run");
        command("QList", "cli.QListCommand", "run");
        command("Read", "cli.ReadCommand", "execute");
        command("Report", "cli.ReportCommand", "execute");
        command("Restore", "cli.RestoreCommand", "restore");
        command("SIMServer", "cmdline.getserver.SimServer", "run");
        command("SIMClient", "cmdline.simclient.SimClient", "run");
        command("TopicMonitor", "commandline.monitor.TopicMonitor", "run");
        command("SubscriptionMonitor", "commandline.monitor2.SubscriptionMonitor", "run");
        command("GetServer", "getserver.GetServerCommand", "retrieve");
        command("PublishServer", "getserver.PublishServer", "run");
        command("PutServer", "getserver.PutServer", "run");
        command("SubscribeServer", "getserver.SubscribeServer", "run");
        command("ChannelMonitor", "monitor2.ChannelMonitorRunner", "run");
        command("EventMonitor", "monitor2.EventMonitor", "run");
        command("QueueMonitor", "monitor2.QueueMonitor", "run");
        command("QueueStatisticsMonitor", "monitor2.QueueStatisticsMonitor", "run");
        command("QueueStatusMonitor", "monitor2.QueueStatusMonitor", "run");
        command("Register", "register.RegistrationTool", "run");
        command("GetEmail", "register.email.GetEmailTool", "run");
        command("SendEmail", "register.email.SendEmailRunner", "run");
        command("Publish", "cli.publish.PublishLauncher", "run");
        command("Subscribe", "cli.publish.SubscribeCommand", "run");
        command("TopicList", "cli.publish.TopicListCommand", "run");
    }

    private static void command(String name, String className, String entry)
    {
        // Stores a two-element array: index 0 is the full class name and index 1 is the entry
        // method. For example, "Copy" maps to "com.calvovia.mqbt.cli.CopyQueue" and "execute". A
        // repeated name replaces the earlier entry.
        COMMANDS.put(name, new String[] { "com.calvovia.mqbt." + className, entry });
    }

    public static void main(String[] args) throws Throwable
    {
        // dispatch returns false only when the command name is unknown. Exceptions from the
        // command itself propagate out of main instead.
        if (!dispatch(args))
        {
            System.exit(1);
        }
    }

    /**
     * Runs the command named by args[0] with the other arguments.
     *
     * @return false when no known command is named
     */
    public static boolean dispatch(String[] args) throws Throwable
    {
        // Runs before the lookup, so the properties are set even when the command name turns out
        // to be unknown.
        setHostNames();
        // An empty argument list also yields null here, so both cases take the usage path.
        String[] command = (args.length == 0) ? null : COMMANDS.get(args[0]);
        if (command == null)
        {
            // With args {"Foo"}, the log line reads "MQBT : Foo : mqbt <Command> options, Command
            // = AddProfile | AlterProfile | ...". With no arguments, the "Foo : " part is left
            // out.
            Logger.getLogger(MQBT.class).error("MQBT : " + (args.length == 0 ? "" : args[0] + " : ")
                + "mqbt <Command> options, Command = " + String.join(" | ", COMMANDS.keySet()));
            return false;
        }
        try
        {
            // The command class needs a public constructor taking String[]. The cast to Object
            // passes the copied array as the single argument rather than spreading it as varargs.
            // For example, args {"Copy", "-q", "Q1"} give the constructor {"-q", "Q1"}, and
            // {"Copy"} alone gives an empty array.
            Object instance = Class.forName(command[0]).getConstructor(String[].class)
                .newInstance((Object) Arrays.copyOfRange(args, 1, args.length));
            // getMethod finds only a public method with no parameters, and the entry method's
            // return value is ignored.
            instance.getClass().getMethod(command[1]).invoke(instance);
        }
        catch (InvocationTargetException e)
        {
            // Rethrows what the command itself threw, so callers see the real exception rather
            // than the reflection wrapper. Lookup failures, such as a missing class or method, are
            // not caught here and propagate as they are.
            throw e.getCause();
        }
        return true;
    }

    /**
     * The host names that the startup log and the Register command read.
     */
    private static void setHostNames()
    {
        try
        {
            InetAddress host = InetAddress.getLocalHost();
            // A value already set, for example with -D on the command line, is kept. Only unset
            // properties are filled from the local host.
            if (System.getProperty("Calvovia.Program.Hostname") == null)
                System.setProperty("Calvovia.Program.Hostname", host.getHostName());
            if (System.getProperty("Calvovia.Program.Canonical.Hostname") == null)
                System.setProperty("Calvovia.Program.Canonical.Hostname", host.getCanonicalHostName());
        }
        catch (Exception e)
        {
            // A failure to resolve the local host is only logged, so the command still runs,
            // possibly without these properties.
            Logger.getLogger(MQBT.class).warn("MQBT : " + e.getLocalizedMessage());
        }
    }
}
