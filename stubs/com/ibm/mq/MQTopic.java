/*
 * Stand-in for IBM MQ's class com.ibm.mq.MQTopic. It shadows the class of that name in the IBM MQ
 * allclient jar (stubs/ comes first on the class path), because no IBM MQ queue manager can run
 * here. Opened as a subscription it is a managed non-durable subscription: a record in
 * <root>/<QM>/state/subs/ plus a temporary dynamic queue (SYSTEM.MANAGED.NDURABLE.*) that gets a
 * copy of every publication whose topic string matches (# = any number of levels, + = one level),
 * from its open until its close or the end of its process. Opened as a publication, a put copies
 * the message to every matching live subscription of any process.
 */
package com.ibm.mq;

import static com.ibm.mq.MQQueueManager.*;
import static com.ibm.mq.constants.MQConstants.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public class MQTopic {
    final MQQueueManager qm;
    final int options;
    String topicString;
    private MQQueue queue;            // a subscription's managed queue
    private Path handle, sub;         // a publisher's handle file; a subscription's record
    private boolean open = true;

    MQTopic(MQQueueManager qm, String topicString, String topicName, int openAs, int options) throws MQException {
        this.qm = qm;
        this.options = options;
        if (openAs != MQTOPIC_OPEN_AS_SUBSCRIPTION && openAs != MQTOPIC_OPEN_AS_PUBLICATION) throw err(2, MQRC_OPTIONS_ERROR);
        qm.locked(() -> {
            String ts = topicString == null ? "" : topicString;    // topicName: null at every caller
            if (ts.isEmpty()) throw err(2, MQRC_TOPIC_STRING_ERROR);
            this.topicString = ts;
            SortedMap<String, Properties> topics = qm.objects("topics");
            if (openAs == MQTOPIC_OPEN_AS_SUBSCRIPTION) {
                if (attr(topics, ts, "SUB").equals("DISABLED")) throw err(2, MQRC_SUB_INHIBITED);
                queue = new MQQueue(qm, "SYSTEM.NDURABLE.MODEL.QUEUE", MQOO_INPUT_SHARED | MQOO_INQUIRE, "SYSTEM.MANAGED.NDURABLE.*");
                String id = hex(qm.newId());
                sub = qm.dir.resolve("state/subs/" + id + ".properties");
                save(sub, props("TOPICSTR", ts, "OWNER", ME, "QUEUE", queue.name,
                        "USER", USER.trim(), "MSGS", "0", "LASTMSG", "0"));
            } else {
                if ((options & MQOO_OUTPUT) == 0) throw err(2, MQRC_OPTIONS_ERROR);
                handle = qm.newHandle(props("T", ts, "OPTS", "" + options));
            }
            return null;
        });
    }

    public synchronized void close() throws MQException {
        if (!open) return;
        open = false;
        qm.topics.remove(this);
        if (queue != null) queue.close();
        qm.locked(() -> {
            Files.deleteIfExists(sub != null ? sub : handle);
            return null;
        });
    }

    private void check(boolean subscription) throws MQException {
        qm.connected();
        if (!open) throw err(2, MQRC_HOBJ_ERROR);
        if (subscription != (queue != null)) throw err(2, subscription ? MQRC_NOT_OPEN_FOR_INPUT : MQRC_NOT_OPEN_FOR_OUTPUT);
    }

    public synchronized void get(MQMessage message, MQGetMessageOptions getMessageOptions) throws MQException {
        check(true);
        queue.get(message, getMessageOptions);
    }

    /** Publishes: the message goes to every live subscription whose topic string matches. */
    public synchronized void put(MQMessage message, MQPutMessageOptions putMessageOptions) throws MQException {
        check(false);
        MQPutMessageOptions pmo = putMessageOptions == null ? new MQPutMessageOptions() : putMessageOptions;
        qm.locked(() -> {
            SortedMap<String, Properties> topics = qm.objects("topics");
            if (attr(topics, topicString, "PUB").equals("DISABLED")) throw err(2, MQRC_PUT_INHIBITED);
            byte[] body = body(message);
            MQMD md = qm.prepare(options, message, pmo, attr(topics, topicString, "DEFPSIST").equals("YES") ? 1 : 0, 0);
            for (Map.Entry<String, Properties> e : qm.objects("state/subs").entrySet()) {
                Properties s = e.getValue();
                if (!alive(s.getProperty("OWNER", "")) || !matches(s.getProperty("TOPICSTR"), topicString)
                        || qm.queueDef(s.getProperty("QUEUE")) == null) continue;
                qm.store(s.getProperty("QUEUE"), md, body, (pmo.options & MQPMO_SYNCPOINT) != 0);
                s.setProperty("MSGS", "" + (num(s, "MSGS", 0) + 1));
                s.setProperty("LASTMSG", "" + System.currentTimeMillis());
                save(qm.dir.resolve("state/subs/" + e.getKey() + ".properties"), s);
            }
            writeBack(md, message);
            return null;
        });
    }

    /** Whether a topic string matches a subscription's string with # (any levels) and + (one level). */
    static boolean matches(String pattern, String topic) {
        return match(pattern.split("/", -1), 0, topic.split("/", -1), 0);
    }

    private static boolean match(String[] p, int i, String[] t, int j) {
        if (i == p.length) return j == t.length;
        if (p[i].equals("#")) {
            for (int k = j; k <= t.length; k++) if (match(p, i + 1, t, k)) return true;
            return false;
        }
        return j < t.length && (p[i].equals("+") || p[i].equals(t[j])) && match(p, i + 1, t, j + 1);
    }

    /**
     * A topic attribute (DURSUB, DEFPSIST, PUB, SUB) as it applies at a topic string: from the topic
     * object of that string or of the nearest ancestor that does not say ASPARENT; else the
     * defaults of SYSTEM.BASE.TOPIC (DURSUB YES, DEFPSIST NO, PUB and SUB ENABLED).
     */
    static String attr(SortedMap<String, Properties> topics, String ts, String key) {
        for (String s = ts; ; s = s.contains("/") ? s.substring(0, s.lastIndexOf('/')) : "") {
            for (Properties t : topics.values()) {
                String v = t.getProperty(key, "ASPARENT").toUpperCase();
                if (s.equals(t.getProperty("TOPICSTR", "")) && !v.equals("ASPARENT")) return v;
            }
            if (s.isEmpty()) return Map.of("DURSUB", "YES", "DEFPSIST", "NO").getOrDefault(key, "ENABLED");
        }
    }

    /** INQUIRE_TOPIC_STATUS rows: the strings of topic objects, live subscriptions and publishers. */
    static List<Map<Integer, Object>> topicStatus(MQQueueManager qm, String mask) throws IOException {
        SortedMap<String, Properties> topics = qm.objects("topics");
        Collection<Properties> subs = qm.objects("state/subs").values();
        List<Properties> handles = qm.handles();
        SortedSet<String> nodes = new TreeSet<>();
        topics.values().forEach(t -> nodes.add(t.getProperty("TOPICSTR", "")));
        subs.forEach(s -> nodes.add(s.getProperty("TOPICSTR", "")));
        handles.forEach(h -> nodes.add(h.getProperty("T", "")));
        List<Map<Integer, Object>> rows = new ArrayList<>();
        for (String n : nodes) {
            if (n.isEmpty() || !matches(mask, n)) continue;
            String admin = topics.entrySet().stream().filter(e -> n.equals(e.getValue().getProperty("TOPICSTR")))
                    .map(Map.Entry::getKey).findFirst().orElse("");
            rows.add(row(MQCA_TOPIC_STRING, n, MQCA_ADMIN_TOPIC_NAME, admin,
                    MQIA_DURABLE_SUB, attr(topics, n, "DURSUB").equals("NO") ? MQSUB_DURABLE_INHIBITED : MQSUB_DURABLE_ALLOWED,
                    MQIA_TOPIC_DEF_PERSISTENCE, attr(topics, n, "DEFPSIST").equals("YES") ? MQPER_PERSISTENT : MQPER_NOT_PERSISTENT,
                    MQIA_INHIBIT_PUB, attr(topics, n, "PUB").equals("DISABLED") ? MQTA_PUB_INHIBITED : MQTA_PUB_ALLOWED,
                    MQIA_INHIBIT_SUB, attr(topics, n, "SUB").equals("DISABLED") ? MQTA_SUB_INHIBITED : MQTA_SUB_ALLOWED,
                    MQIA_PUB_COUNT, (int) handles.stream().filter(h -> n.equals(h.getProperty("T"))).count(),
                    MQIA_SUB_COUNT, (int) subs.stream().filter(s -> n.equals(s.getProperty("TOPICSTR"))).count()));
        }
        return rows;
    }

    /** INQUIRE_SUB_STATUS rows for the live subscriptions; a name is the subscription id in hex. */
    static List<Map<Integer, Object>> subStatus(MQQueueManager qm, String mask) throws IOException {
        List<Map<Integer, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Properties> e : qm.objects("state/subs").entrySet()) {
            Properties s = e.getValue();
            if (!like(mask, e.getKey())) continue;
            String[] last = dateTime(Long.parseLong(s.getProperty("LASTMSG", "0")));
            rows.add(row(MQCACF_SUB_NAME, e.getKey(), MQCA_TOPIC_STRING, s.getProperty("TOPICSTR", ""),
                    MQCACF_SUB_USER_ID, s.getProperty("USER", ""), MQIACF_DURABLE_SUBSCRIPTION, MQSUB_DURABLE_NO,
                    MQIACF_SUB_TYPE, MQSUBTYPE_API, MQIACF_MESSAGE_COUNT, num(s, "MSGS", 0),
                    MQCACF_LAST_MSG_DATE, last[0], MQCACF_LAST_MSG_TIME, last[1], MQBACF_SUB_ID, HexFormat.of().parseHex(e.getKey())));
        }
        return rows;
    }

    static String hex(byte[] b) {
        return HexFormat.of().withUpperCase().formatHex(b);
    }
}
