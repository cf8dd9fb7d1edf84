/*
 * Stand-in for IBM MQ's class com.ibm.mq.MQQueue. It shadows the class of that name in the IBM MQ
 * allclient jar (stubs/ comes first on the class path), because no IBM MQ queue manager can run
 * here. A handle on a queue of the file-based stand-in queue manager (see MQQueueManager): messages
 * live in <root>/<QM>/state/msgs/<Q>/, one file per message, so other processes see them; every
 * change happens under the queue manager's file lock.
 */
package com.ibm.mq;

import static com.ibm.mq.MQQueueManager.*;
import static com.ibm.mq.constants.MQConstants.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

public class MQQueue {
    /** The queue's name as opened (a dynamic queue's generated name). Read by PCFMessageAgent. */
    public String name;
    /** Written by PCFMessageAgent; a temporary dynamic queue is deleted at close whatever it says. */
    public int closeOptions;

    static final int INPUT = MQOO_INPUT_AS_Q_DEF | MQOO_INPUT_SHARED | MQOO_INPUT_EXCLUSIVE;
    final MQQueueManager qm;
    final int options;
    String base;                 // the local queue holding the messages (an alias's target)
    Properties def;              // the opened object's definition
    MQMD saved;                  // context of the last message got, with MQOO_SAVE_ALL_CONTEXT
    private Path handle;
    private boolean dynamic;     // a temporary dynamic queue created by this open
    private boolean open = true;
    private String cursor;       // key of the message under the browse cursor

    MQQueue(MQQueueManager qm, String queueName, int openOptions, String dynamicName) throws MQException {
        this.qm = qm;
        this.options = openOptions;
        int in = openOptions & INPUT;
        boolean out = (openOptions & MQOO_OUTPUT) != 0;
        if (Integer.bitCount(in) > 1 || (!out && (openOptions & 0xF00) != 0) || (in == 0 && (openOptions & MQOO_SAVE_ALL_CONTEXT) != 0))
            throw err(2, MQRC_OPTIONS_ERROR);
        String n = queueName == null ? "" : queueName.trim();
        qm.locked(() -> { open(n, dynamicName); return null; });
    }

    private void open(String n, String dynamicName) throws IOException, MQException {
        Properties d = qm.queueDef(n);
        if (d == null) throw err(2, MQRC_UNKNOWN_OBJECT_NAME);
        int t = qtype(d);
        if (t == MQQT_MODEL) {
            n = qm.createDynamic(d, dynamicName);
            d = qm.queueDef(n);
            t = MQQT_LOCAL;
            dynamic = true;
        }
        String b = n;
        if (t == MQQT_ALIAS) {
            b = target(d);
            Properties bd = qm.queueDef(b);
            if (bd == null) throw err(2, MQRC_UNKNOWN_ALIAS_BASE_Q);
            if (qtype(bd) != MQQT_LOCAL) throw err(2, MQRC_ALIAS_BASE_Q_TYPE_ERROR);
        } else if (t != MQQT_LOCAL && (options & (INPUT | MQOO_BROWSE)) != 0) {
            throw err(2, MQRC_OPTION_NOT_VALID_FOR_TYPE);
        } else if (t != MQQT_LOCAL && (options & MQOO_OUTPUT) != 0) {
            throw err(2, MQRC_UNKNOWN_REMOTE_Q_MGR);          // no channels move messages here
        }
        name = n;
        base = b;
        def = d;
        handle = qm.newHandle(props("Q", b, "OPTS", "" + options));
    }

    public String getName() throws MQException {
        return name;
    }

    public synchronized void close() throws MQException {
        if (!open) return;
        open = false;
        qm.queues.remove(this);
        qm.locked(() -> {
            Files.deleteIfExists(handle);
            if (dynamic) qm.dropQueue(name);
            return null;
        });
    }

    public int getCurrentDepth() throws MQException {
        return inquire(() -> qm.depth(base));
    }

    public int getOpenInputCount() throws MQException {
        return inquire(() -> qm.opens(base)[0]);
    }

    public int getOpenOutputCount() throws MQException {
        return inquire(() -> qm.opens(base)[1]);
    }

    private int inquire(Work<Integer> w) throws MQException {
        check();
        if ((options & MQOO_INQUIRE) == 0) throw err(2, MQRC_NOT_OPEN_FOR_INQUIRE);
        if (qtype(def) != MQQT_LOCAL && qtype(def) != MQQT_ALIAS) throw err(2, MQRC_SELECTOR_NOT_FOR_TYPE);
        return qm.locked(w);
    }

    private void check() throws MQException {
        qm.connected();
        if (!open) throw err(2, MQRC_HOBJ_ERROR);
    }

    /** The base queue's definition; it may have gone (a dynamic queue closed by another process). */
    private Properties baseDef() throws IOException, MQException {
        Properties b = qm.queueDef(base);
        if (b == null) throw err(2, MQRC_Q_DELETED);
        return b;
    }

    public synchronized void put(MQMessage message, MQPutMessageOptions putMessageOptions) throws MQException {
        check();
        if ((options & MQOO_OUTPUT) == 0) throw err(2, MQRC_NOT_OPEN_FOR_OUTPUT);
        MQPutMessageOptions pmo = putMessageOptions == null ? new MQPutMessageOptions() : putMessageOptions;
        qm.locked(() -> {
            Properties b = baseDef();
            if (is(def, "PUT", "DISABLED") || is(b, "PUT", "DISABLED")) throw err(2, MQRC_PUT_INHIBITED);
            byte[] body = body(message);
            if (body.length > num(b, "MAXMSGL", 4194304)) throw err(2, MQRC_MSG_TOO_BIG_FOR_Q);
            if (qm.depth(base) >= num(b, "MAXDEPTH", 5000)) throw err(2, MQRC_Q_FULL);
            Properties q = def.containsKey("DEFPSIST") ? def : b, r = def.containsKey("DEFPRTY") ? def : b;
            MQMD md = qm.prepare(options, message, pmo, is(q, "DEFPSIST", "YES") ? 1 : 0, num(r, "DEFPRTY", 0));
            if (base.equals(CMDQ) && qm.cmdServer()) qm.command(md, body);
            else qm.store(base, md, body, (pmo.options & MQPMO_SYNCPOINT) != 0);
            writeBack(md, message);
            return null;
        });
    }

    public synchronized void get(MQMessage message, MQGetMessageOptions getMessageOptions) throws MQException {
        get(message, getMessageOptions, -1);
    }

    /**
     * Gets or browses the first message that matches, waiting (by polling, so that puts of other
     * processes are seen) with MQGMO_WAIT. A body longer than maxMsgSize is truncated: accepted
     * (MQGMO_ACCEPT_TRUNCATED_MSG) it is removed and (1, 2079) follows, else (2, 2080).
     */
    public synchronized void get(MQMessage message, MQGetMessageOptions getMessageOptions, int maxMsgSize) throws MQException {
        check();
        MQGetMessageOptions gmo = getMessageOptions == null ? new MQGetMessageOptions() : getMessageOptions;
        boolean browse = (gmo.options & (MQGMO_BROWSE_FIRST | MQGMO_BROWSE_NEXT | MQGMO_BROWSE_MSG_UNDER_CURSOR)) != 0;
        if (browse && (options & MQOO_BROWSE) == 0) throw err(2, MQRC_NOT_OPEN_FOR_BROWSE);
        if (!browse && (options & INPUT) == 0) throw err(2, MQRC_NOT_OPEN_FOR_INPUT);
        long end = (gmo.options & MQGMO_WAIT) == 0 ? 0
                : gmo.waitInterval < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + gmo.waitInterval;
        while (!qm.locked(() -> take(message, gmo, maxMsgSize))) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) throw err(2, MQRC_NO_MSG_AVAILABLE);
            try {
                Thread.sleep(Math.min(left, 50));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw err(2, MQRC_NO_MSG_AVAILABLE);
            }
        }
    }

    private boolean take(MQMessage message, MQGetMessageOptions gmo, int max) throws IOException, MQException {
        int o = gmo.options;
        if (is(def, "GET", "DISABLED") || is(baseDef(), "GET", "DISABLED")) throw err(2, MQRC_GET_INHIBITED);
        Path dir = qm.dir.resolve("state/msgs/" + base), p = null;
        MQMD md = new MQMD();
        if ((o & (MQGMO_MSG_UNDER_CURSOR | MQGMO_BROWSE_MSG_UNDER_CURSOR)) != 0) {
            p = cursor == null ? null : dir.resolve(cursor + ".msg");
            if (p == null || !Files.exists(p)) throw err(2, MQRC_NO_MSG_UNDER_CURSOR);
        } else {
            String after = (o & MQGMO_BROWSE_NEXT) != 0 ? cursor : null;
            byte[] mid = (gmo.matchOptions & MQMO_MATCH_MSG_ID) != 0 && !none(message.messageId) ? message.messageId : null;
            byte[] cid = (gmo.matchOptions & MQMO_MATCH_CORREL_ID) != 0 && !none(message.correlationId) ? message.correlationId : null;
            List<Path> l = qm.messages(base, false);
            for (Path c : l) {
                if (after != null && key(c).compareTo(after) <= 0) continue;
                if (mid != null || cid != null) {
                    read(c, md);
                    if ((mid != null && !java.util.Arrays.equals(mid, md.messageId)) || (cid != null && !java.util.Arrays.equals(cid, md.correlationId))) continue;
                }
                p = c;
                break;
            }
            if (p == null) return false;
        }
        byte[] body = read(p, md);
        boolean truncated = max >= 0 && body.length > max;
        if (truncated && (o & MQGMO_ACCEPT_TRUNCATED_MSG) == 0) {
            fill(message, md, body, max);
            throw err(2, MQRC_TRUNCATED_MSG_FAILED);
        }
        if ((o & (MQGMO_BROWSE_FIRST | MQGMO_BROWSE_NEXT)) != 0) {
            cursor = key(p);
        } else if ((o & MQGMO_BROWSE_MSG_UNDER_CURSOR) == 0) {
            Files.delete(p);
            qm.stats(base, 0, 1);
            if ((options & MQOO_SAVE_ALL_CONTEXT) != 0) saved = md;
        }
        fill(message, md, body, truncated ? max : body.length);
        if (truncated) throw err(1, MQRC_TRUNCATED_MSG_ACCEPTED);
        return true;
    }
}
