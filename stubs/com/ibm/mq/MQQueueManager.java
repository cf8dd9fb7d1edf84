/*
 * Stand-in for IBM MQ's class com.ibm.mq.MQQueueManager. It shadows the class of that name in the
 * IBM MQ allclient jar (stubs/ comes first on the class path), because no IBM MQ queue manager can
 * run here. A connection attaches to a queue manager kept in plain files, shared by all processes:
 *
 *   <root>/<QMNAME>/                 the queue manager exists iff this folder exists
 *     qmgr.properties                optional: CCSID, DEADQ, DEFXMITQ, MAXMSGL, CHADEXIT, CMDSERVER
 *     queues/<Q>.properties          TYPE=LOCAL|ALIAS|REMOTE|MODEL|CLUSTER plus MQSC-named attributes
 *     channels/, chstatus/, processes/, namelists/, topics/   <NAME>.properties each
 *     state/                         kept by the stand-in: lock, seq, msgs/<Q>/, handles/, dynq/, subs/
 *
 * <root> is the system property mqbt.qmgr.root, else the environment variable MQBT_QMGR_ROOT,
 * else "qmgrs" in the working directory. Everything else (messages, options, exceptions, PCF
 * classes and the PCFMessageAgent) is the real jar's. Only what the callers use is here.
 */
package com.ibm.mq;

import static com.ibm.mq.constants.MQConstants.*;
import static java.nio.charset.StandardCharsets.US_ASCII;

import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.pcf.PCFMessage;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Unlike the real class, no connection is made over a network or through bindings: every call
 * reads and rewrites the queue manager's files under locked(), and each open handle, dynamic
 * queue, subscription and syncpoint put is a file tagged with its owner process. That tag lets
 * sweep(), run at connect and again before each command request, delete whatever dead processes
 * left behind. A put to the command queue is not left for a separate command server: command() and
 * answer() build and store the replies before the put returns.
 */
public class MQQueueManager {
    static final String CMDQ = "SYSTEM.ADMIN.COMMAND.QUEUE";
    static final String ME = owner(ProcessHandle.current());    // this process: "<pid>_<start ms>"
    static final AtomicLong IDS = new AtomicLong();              // connection and handle numbers
    static final String USER = pad(System.getProperty("user.name", ""), 12);
    static final String APP = appName();
    private static final String[] LOCALS = { CMDQ, "SYSTEM.DEFAULT.LOCAL.QUEUE",
        "SYSTEM.ADMIN.QMGR.EVENT", "SYSTEM.ADMIN.PERFM.EVENT", "SYSTEM.ADMIN.CHANNEL.EVENT",
        "SYSTEM.ADMIN.CONFIG.EVENT", "SYSTEM.ADMIN.COMMAND.EVENT", "SYSTEM.ADMIN.LOGGER.EVENT" };
    private static final String[] MODELS = { "SYSTEM.DEFAULT.MODEL.QUEUE", "SYSTEM.NDURABLE.MODEL.QUEUE" };
    private static final Map<Path, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private static final Map<Path, FileChannel> CHANNELS = new ConcurrentHashMap<>();

    final String qmName;
    final Path dir;
    final long connId = IDS.incrementAndGet();
    final List<MQQueue> queues = Collections.synchronizedList(new ArrayList<>());
    final List<MQTopic> topics = Collections.synchronizedList(new ArrayList<>());
    final List<Path> pending = Collections.synchronizedList(new ArrayList<>()); // syncpoint puts
    private boolean connected = true;

    public MQQueueManager(String queueManagerName) throws MQException {
        qmName = queueManagerName == null ? "" : queueManagerName.trim();
        // A blank or null name fails here with MQRC_Q_MGR_NAME_ERROR, because validName rejects
        // the empty string. The real class, in bindings mode, takes an empty name as the default
        // queue manager.
        if (!validName(qmName) || !Files.isDirectory(root().resolve(qmName))) throw err(2, MQRC_Q_MGR_NAME_ERROR);
        dir = root().resolve(qmName);
        locked(() -> { sweep(); return null; });
    }

    /** The properties (a client connection's host, channel, exits and SSL settings) do not apply to this local stand-in; it runs no exit. */
    public MQQueueManager(String queueManagerName, Hashtable properties) throws MQException {
        this(queueManagerName);
    }

    public int getCommandLevel() throws MQException {
        connected();
        // Always 940 in this stub, whatever the folder holds. The real class reports the command
        // level of the queue manager it is connected to.
        return 940;
    }

    public String getCommandInputQueueName() throws MQException {
        connected();
        // A fixed name in this stub. The real class returns the queue manager's command input
        // queue attribute.
        return CMDQ;
    }

    public synchronized MQQueue accessQueue(String queueName, int openOptions, String queueManagerName,
            String dynamicQueueName, String alternateUserId) throws MQException {
        // alternateUserId is ignored and no authority check is made. A non-blank queue manager
        // name other than this one always fails with MQRC_UNKNOWN_REMOTE_Q_MGR, since no
        // transmission queue or channel carries messages here, whereas the real class can resolve
        // a remote queue manager.
        connected();
        String qmn = queueManagerName == null ? "" : queueManagerName.trim();
        if (!qmn.isEmpty() && !qmn.equals(qmName)) throw err(2, MQRC_UNKNOWN_REMOTE_Q_MGR);
        MQQueue q = new MQQueue(this, queueName, openOptions, dynamicQueueName);
        queues.add(q);
        return q;
    }

    public synchronized MQTopic accessTopic(String topicString, String topicName, int openAs, int options)
            throws MQException {
        connected();
        MQTopic t = new MQTopic(this, topicString, topicName, openAs, options);
        topics.add(t);
        return t;
    }

    /** Makes the syncpoint puts of this connection visible. */
    public synchronized void commit() throws MQException {
        connected();
        // Only syncpoint puts are held back, as files whose names carry a "~" suffix, and renaming
        // them to ".msg" is what makes them visible. MQQueue.take deletes a message as soon as it
        // is got, whatever the get options, so a get under syncpoint is already final before
        // commit and cannot be undone by backout. The real class commits and backs out gets too.
        locked(() -> {
            for (Path p : pending) {
                String n = p.getFileName().toString();
                if (Files.exists(p)) Files.move(p, p.resolveSibling(n.substring(0, n.indexOf('~')) + ".msg"));
            }
            pending.clear();
            return null;
        });
    }

    /** Drops the syncpoint puts of this connection. */
    public synchronized void backout() throws MQException {
        connected();
        locked(() -> {
            // As with commit, only this connection's syncpoint puts are undone; messages already
            // got stay removed, unlike in the real class.
            for (Path p : pending) Files.deleteIfExists(p);
            pending.clear();
            return null;
        });
    }

    /** Closes the handles left open and commits, as a real disconnect does. A second call is quiet. */
    public synchronized void disconnect() throws MQException {
        if (!connected) return;
        for (MQTopic t : new ArrayList<>(topics)) t.close();
        for (MQQueue q : new ArrayList<>(queues)) q.close();
        commit();
        connected = false;
    }

    void connected() throws MQException {
        if (!connected) throw err(2, MQRC_HCONN_ERROR);
    }

    // ---------------------------------------------------------------- files and locking

    interface Work<T> { T run() throws IOException, MQException; }

    /** Runs w holding this queue manager's lock: a JVM lock plus a file lock on state/lock. */
    <T> T locked(Work<T> w) throws MQException {
        ReentrantLock l = LOCKS.computeIfAbsent(dir, d -> new ReentrantLock());
        l.lock();
        FileLock fl = null;
        try {
            if (l.getHoldCount() == 1) {
                FileChannel ch = CHANNELS.get(dir);
                if (ch == null || !ch.isOpen()) {
                    Files.createDirectories(dir.resolve("state"));
                    ch = FileChannel.open(dir.resolve("state/lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                    CHANNELS.put(dir, ch);
                }
                fl = ch.lock();
            }
            return w.run();
        } catch (IOException e) {
            throw new MQException(2, MQRC_UNEXPECTED_ERROR, this, e);
        } finally {
            if (fl != null) try { fl.release(); } catch (IOException ignored) { }
            l.unlock();
        }
    }

    static Path root() {
        String r = System.getProperty("mqbt.qmgr.root");
        if (r == null || r.isBlank()) r = System.getenv("MQBT_QMGR_ROOT");
        return Paths.get(r == null || r.isBlank() ? "qmgrs" : r.trim()).toAbsolutePath();
    }

    static boolean validName(String n) {
        return n != null && n.matches("[A-Za-z0-9._%]{1,48}") && !n.equals(".") && !n.equals("..");
    }

    static MQException err(int cc, int rc) {
        return new MQException(cc, rc, null);
    }

    /** Reads a properties file; keys become upper case, values are trimmed. */
    static Properties load(Path p) throws IOException {
        Properties raw = new Properties(), out = new Properties();
        try (InputStream in = Files.newInputStream(p)) { raw.load(in); }
        raw.forEach((k, v) -> out.setProperty(k.toString().trim().toUpperCase(), v.toString().trim()));
        return out;
    }

    static void save(Path p, Properties pr) throws IOException {
        Files.createDirectories(p.getParent());
        try (OutputStream o = Files.newOutputStream(p)) { pr.store(o, null); }
    }

    static Properties props(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
        return p;
    }

    static List<Path> list(Path d) throws IOException {
        List<Path> l = new ArrayList<>();
        if (Files.isDirectory(d)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(d)) { ds.forEach(l::add); }
        Collections.sort(l);
        return l;
    }

    /** The objects defined in a folder of this queue manager: name (file name less .properties) to attributes. */
    SortedMap<String, Properties> objects(String folder) throws IOException {
        SortedMap<String, Properties> m = new TreeMap<>();
        for (Path p : list(dir.resolve(folder))) {
            String n = p.getFileName().toString();
            if (n.endsWith(".properties")) m.put(n.substring(0, n.length() - 11), load(p));
        }
        return m;
    }

    Properties qmgr() throws IOException {
        Path p = dir.resolve("qmgr.properties");
        return Files.exists(p) ? load(p) : new Properties();
    }

    int ccsid() throws IOException {
        return num(qmgr(), "CCSID", 1208);
    }

    boolean cmdServer() throws IOException {
        return !is(qmgr(), "CMDSERVER", "STOPPED");
    }

    /** The default objects, which exist without definition files. */
    SortedMap<String, Properties> builtins() throws IOException {
        SortedMap<String, Properties> m = new TreeMap<>();
        for (String n : LOCALS) m.put(n, props("TYPE", "LOCAL"));
        String dlq = qmgr().getProperty("DEADQ", "SYSTEM.DEAD.LETTER.QUEUE");
        if (!dlq.isEmpty()) m.put(dlq, props("TYPE", "LOCAL"));
        for (String n : MODELS) m.put(n, props("TYPE", "MODEL"));
        return m;
    }

    /** Every queue: default objects, queues/ and the live dynamic queues. */
    SortedMap<String, Properties> queueDefs() throws IOException {
        SortedMap<String, Properties> m = builtins();
        m.putAll(objects("queues"));
        m.putAll(objects("state/dynq"));
        return m;
    }

    Properties queueDef(String n) throws IOException {
        return queueDefs().get(n);
    }

    static int qtype(Properties d) {
        switch (d.getProperty("TYPE", "LOCAL").toUpperCase()) {
            case "ALIAS": return MQQT_ALIAS;
            case "REMOTE": return MQQT_REMOTE;
            case "MODEL": return MQQT_MODEL;
            case "CLUSTER": return MQQT_CLUSTER;
            default: return MQQT_LOCAL;
        }
    }

    static String target(Properties d) {
        for (String k : new String[] { "TARGET", "TARGQ", "BASEQ" }) if (!d.getProperty(k, "").isEmpty()) return d.getProperty(k);
        return "";
    }

    static boolean is(Properties p, String key, String word) {
        return word.equalsIgnoreCase(p.getProperty(key, ""));
    }

    static int num(Properties p, String key, int dflt) {
        try { return Integer.parseInt(p.getProperty(key, "").trim()); } catch (NumberFormatException e) { return dflt; }
    }

    /** A number, or a symbolic value named by an MQ constant prefix + value (e.g. MQCHS_ + RUNNING). */
    static int sym(Properties p, String key, String prefix, int dflt) {
        String v = p.getProperty(key, "");
        if (v.matches("-?\\d+")) return Integer.parseInt(v);
        try { return v.isEmpty() ? dflt : MQConstants.getIntValue(prefix + v.toUpperCase()); } catch (RuntimeException e) { return dflt; }
    }

    // ---------------------------------------------------------------- live state

    static String owner(ProcessHandle h) {
        return h.pid() + "_" + h.info().startInstant().map(Instant::toEpochMilli).orElse(0L);
    }

    /** Whether the process named by "<pid>_<start>[_...]" still runs. */
    static boolean alive(String s) {
        String[] p = s.split("_");
        if (p.length < 2) return false;
        String o = p[0] + "_" + p[1];
        try {
            return o.equals(ME) || ProcessHandle.of(Long.parseLong(p[0])).map(h -> h.isAlive() && owner(h).equals(o)).orElse(false);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Drops what dead processes left: handles, subscriptions, dynamic queues, uncommitted puts. */
    void sweep() throws IOException {
        for (Path p : list(dir.resolve("state/handles"))) if (!alive(p.getFileName().toString())) Files.deleteIfExists(p);
        for (Map.Entry<String, Properties> e : objects("state/subs").entrySet())
            if (!alive(e.getValue().getProperty("OWNER", ""))) Files.deleteIfExists(dir.resolve("state/subs/" + e.getKey() + ".properties"));
        for (Map.Entry<String, Properties> e : objects("state/dynq").entrySet())
            if (!alive(e.getValue().getProperty("OWNER", ""))) dropQueue(e.getKey());
        for (Path q : list(dir.resolve("state/msgs")))
            for (Path p : list(q)) {
                String n = p.getFileName().toString();
                if (n.contains("~") && !alive(n.substring(n.indexOf('~') + 1))) Files.deleteIfExists(p);
            }
    }

    void dropQueue(String n) throws IOException {
        Files.deleteIfExists(dir.resolve("state/dynq/" + n + ".properties"));
        Path d = dir.resolve("state/msgs/" + n);
        for (Path p : list(d)) Files.deleteIfExists(p);
        Files.deleteIfExists(d);
    }

    /** Live handles: Q (queue holding the messages) or T (topic string), and OPTS. */
    List<Properties> handles() throws IOException {
        List<Properties> l = new ArrayList<>();
        for (Map.Entry<String, Properties> e : objects("state/handles").entrySet())
            if (alive(e.getKey())) l.add(e.getValue());
        return l;
    }

    Path newHandle(Properties p) throws IOException {
        Path f = dir.resolve("state/handles/" + ME + "_" + IDS.incrementAndGet() + ".properties");
        save(f, p);
        return f;
    }

    /** Handles open for input and for output on queue q in all live processes. */
    int[] opens(String q) throws IOException {
        int[] c = new int[2];
        for (Properties h : handles()) {
            if (!q.equals(h.getProperty("Q"))) continue;
            int o = num(h, "OPTS", 0);
            if ((o & MQQueue.INPUT) != 0) c[0]++;
            if ((o & MQOO_OUTPUT) != 0) c[1]++;
        }
        if (q.equals(CMDQ) && cmdServer()) c[0]++;     // the command server holds it open for input
        return c;
    }

    String createDynamic(Properties model, String dynamicName) throws IOException, MQException {
        String n = dynamicName == null || dynamicName.isBlank() ? "AMQ.*" : dynamicName.trim();
        if (n.endsWith("*")) n = n.substring(0, n.length() - 1) + String.format("%08X%08X", System.currentTimeMillis() / 1000, nextSeq());
        if (n.length() > 48) n = n.substring(0, 48);
        if (!validName(n)) throw err(2, MQRC_DYNAMIC_Q_NAME_ERROR);
        if (queueDef(n) != null) throw err(2, MQRC_OBJECT_ALREADY_EXISTS);
        Properties d = new Properties();
        d.putAll(model);
        d.setProperty("TYPE", "LOCAL");
        d.setProperty("OWNER", ME);
        save(dir.resolve("state/dynq/" + n + ".properties"), d);
        return n;
    }

    // ---------------------------------------------------------------- messages

    long nextSeq() throws IOException {
        Path p = dir.resolve("state/seq");
        long n = Files.exists(p) ? Long.parseLong(Files.readString(p).trim()) + 1 : 1;
        Files.writeString(p, Long.toString(n));
        return n;
    }

    byte[] newId() throws IOException {
        ByteBuffer b = ByteBuffer.allocate(24);
        b.put(pad("AMQ " + qmName, 16).getBytes(US_ASCII));
        b.putInt((int) (System.currentTimeMillis() / 1000)).putInt((int) nextSeq());
        return b.array();
    }

    /** The messages of queue q in delivery order (priority, then arrival); all = with uncommitted ones. */
    List<Path> messages(String q, boolean all) throws IOException {
        List<Path> l = new ArrayList<>();
        for (Path p : list(dir.resolve("state/msgs/" + q))) {
            String n = p.getFileName().toString();
            if (n.endsWith(".msg") || (all && n.contains("~"))) l.add(p);
        }
        return l;
    }

    int depth(String q) throws IOException {
        return messages(q, true).size();
    }

    /** Message file names: "<9-priority>-<sequence>.msg", uncommitted "...~<pid>_<start>_<conn>". */
    static String key(Path p) {
        String n = p.getFileName().toString();
        return n.substring(0, n.indexOf(n.endsWith(".msg") ? ".msg" : "~"));
    }

    void store(String q, MQMD md, byte[] body, boolean syncpoint) throws IOException {
        String key = (9 - Math.max(0, Math.min(9, md.priority))) + "-" + String.format("%016d", nextSeq());
        Path d = dir.resolve("state/msgs/" + q);
        Files.createDirectories(d);
        Path p = d.resolve(syncpoint ? key + "~" + ME + "_" + connId : key + ".msg");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        writeMd(o, md);
        o.writeInt(body.length);
        o.write(body);
        Files.write(p, b.toByteArray());
        if (syncpoint) pending.add(p);
        stats(q, 1, 0);
    }

    static byte[] read(Path p, MQMD md) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(p)));
        readMd(in, md);
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return body;
    }

    /** Statistics for RESET_Q_STATS, kept in state/msgs/<q>/.stats: ENQ, DEQ, HIGH. */
    Properties stats(String q, int enq, int deq) throws IOException {
        Path p = dir.resolve("state/msgs/" + q + "/.stats");
        Properties s = Files.exists(p) ? load(p) : new Properties();
        s.setProperty("ENQ", "" + (num(s, "ENQ", 0) + enq));
        s.setProperty("DEQ", "" + (num(s, "DEQ", 0) + deq));
        s.setProperty("HIGH", "" + Math.max(num(s, "HIGH", 0), depth(q)));
        save(p, s);
        return s;
    }

    static void writeMd(DataOutputStream o, MQMD m) throws IOException {
        for (int v : new int[] { m.getVersion(), m.report, m.messageType, m.expiry, m.feedback, m.encoding,
                m.characterSet, m.priority, m.persistence, m.backoutCount, m.putApplicationType,
                m.messageSequenceNumber, m.offset, m.messageFlags, m.originalLength }) o.writeInt(v);
        for (String s : new String[] { m.format, m.replyToQueueName, m.replyToQueueManagerName, m.userId,
                m.applicationIdData, m.putApplicationName, m.applicationOriginData }) o.writeUTF(s == null ? "" : s);
        for (byte[] b : new byte[][] { m.messageId, m.correlationId, m.accountingToken, m.groupId }) {
            o.writeInt(b == null ? 0 : b.length);
            if (b != null) o.write(b);
        }
        GregorianCalendar c = m.putDateTime;
        o.writeLong(c == null ? Long.MIN_VALUE : c.getTimeInMillis());
        o.writeUTF(c == null ? "GMT" : c.getTimeZone().getID());
    }

    static void readMd(DataInputStream in, MQMD m) throws IOException {
        int[] v = new int[15];
        for (int i = 0; i < v.length; i++) v[i] = in.readInt();
        try { m.setVersion(v[0]); } catch (MQException ignored) { }
        m.report = v[1]; m.messageType = v[2]; m.expiry = v[3]; m.feedback = v[4]; m.encoding = v[5];
        m.characterSet = v[6]; m.priority = v[7]; m.persistence = v[8]; m.backoutCount = v[9];
        m.putApplicationType = v[10]; m.messageSequenceNumber = v[11]; m.offset = v[12];
        m.messageFlags = v[13]; m.originalLength = v[14];
        m.format = in.readUTF(); m.replyToQueueName = in.readUTF(); m.replyToQueueManagerName = in.readUTF();
        m.userId = in.readUTF(); m.applicationIdData = in.readUTF(); m.putApplicationName = in.readUTF();
        m.applicationOriginData = in.readUTF();
        byte[][] b = new byte[4][];
        for (int i = 0; i < 4; i++) { b[i] = new byte[in.readInt()]; in.readFully(b[i]); }
        m.messageId = b[0]; m.correlationId = b[1]; m.accountingToken = b[2]; m.groupId = b[3];
        long t = in.readLong();
        String tz = in.readUTF();
        m.putDateTime = null;
        if (t != Long.MIN_VALUE) {
            m.putDateTime = new GregorianCalendar(TimeZone.getTimeZone(tz));
            m.putDateTime.setTimeInMillis(t);
        }
    }

    static void copy(MQMD from, MQMD to) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeMd(new DataOutputStream(b), from);
        readMd(new DataInputStream(new ByteArrayInputStream(b.toByteArray())), to);
    }

    /** The whole body of a message, wherever its cursor stands. */
    static byte[] body(MQMessage m) throws IOException {
        int pos = m.getDataOffset();
        m.seek(0);
        byte[] b = new byte[m.getMessageLength()];
        m.readFully(b);
        m.seek(pos);
        return b;
    }

    /** Fills the caller's message with a stored one: every MQMD field and the first n body bytes. */
    static void fill(MQMessage m, MQMD md, byte[] body, int n) throws IOException {
        m.clearMessage();
        copy(md, m);
        m.write(body, 0, n);
        m.setTotalMessageLength(body.length);
        m.seek(0);
    }

    static String pad(String s, int n) {
        s = s == null ? "" : s;
        return s.length() >= n ? s.substring(0, n) : s + " ".repeat(n - s.length());
    }

    static byte[] fix(byte[] b, int n) {
        return Arrays.copyOf(b == null ? new byte[0] : b, n);
    }

    static boolean none(byte[] b) {
        if (b != null) for (byte x : b) if (x != 0) return false;
        return true;
    }

    static String appName() {
        String c = System.getProperty("sun.java.command", "java").trim().split(" ")[0];
        c = c.substring(c.lastIndexOf('/') + 1);
        return pad(c.length() > 28 ? c.substring(c.length() - 28) : c, 28);
    }

    static byte[] token() {
        byte[] u = USER.trim().getBytes(US_ASCII), t = new byte[32];
        t[0] = (byte) Math.min(u.length, 30);
        System.arraycopy(u, 0, t, 1, t[0]);
        return t;
    }

    /**
     * The MQMD a put stores: the caller's fields, fixed to their MQ lengths, with the message id,
     * the context (by the put options, checked against the open options oo) and the queue defaults
     * filled in as a queue manager does.
     */
    MQMD prepare(int oo, MQMD msg, MQPutMessageOptions pmo, int psist, int prty) throws IOException, MQException {
        int po = pmo.options;
        int ctx = po & (MQPMO_NO_CONTEXT | MQPMO_DEFAULT_CONTEXT | MQPMO_PASS_IDENTITY_CONTEXT
                | MQPMO_PASS_ALL_CONTEXT | MQPMO_SET_IDENTITY_CONTEXT | MQPMO_SET_ALL_CONTEXT);
        if (Integer.bitCount(ctx) > 1 || (po & MQPMO_ALTERNATE_USER_AUTHORITY) != 0       // that one is for MQPUT1 only
                || (po & (MQPMO_SYNCPOINT | MQPMO_NO_SYNCPOINT)) == (MQPMO_SYNCPOINT | MQPMO_NO_SYNCPOINT))
            throw err(2, MQRC_OPTIONS_ERROR);
        if (ctx == MQPMO_SET_ALL_CONTEXT && (oo & MQOO_SET_ALL_CONTEXT) == 0) throw err(2, MQRC_NOT_OPEN_FOR_SET_ALL);
        if (ctx == MQPMO_SET_IDENTITY_CONTEXT && (oo & (MQOO_SET_IDENTITY_CONTEXT | MQOO_SET_ALL_CONTEXT)) == 0)
            throw err(2, MQRC_NOT_OPEN_FOR_SET_IDENT);
        if (ctx == MQPMO_PASS_ALL_CONTEXT && (oo & (MQOO_PASS_ALL_CONTEXT | MQOO_SET_ALL_CONTEXT)) == 0)
            throw err(2, MQRC_NOT_OPEN_FOR_PASS_ALL);
        if (ctx == MQPMO_PASS_IDENTITY_CONTEXT && (oo & 0xF00) == 0) throw err(2, MQRC_NOT_OPEN_FOR_PASS_IDENT);
        boolean pass = ctx == MQPMO_PASS_ALL_CONTEXT || ctx == MQPMO_PASS_IDENTITY_CONTEXT;
        MQMD saved = null;
        if (pass) {
            MQQueue ref = pmo.contextReference;
            if (ref == null || (ref.options & MQOO_SAVE_ALL_CONTEXT) == 0) throw err(2, MQRC_CONTEXT_HANDLE_ERROR);
            if ((saved = ref.saved) == null) throw err(2, MQRC_CONTEXT_NOT_AVAILABLE);
        }
        MQMD md = new MQMD();
        copy(msg, md);
        if (none(md.messageId) || (po & MQPMO_NEW_MSG_ID) != 0) md.messageId = newId();
        boolean blank = ctx == MQPMO_NO_CONTEXT;
        if (pass) {
            md.userId = saved.userId; md.accountingToken = saved.accountingToken; md.applicationIdData = saved.applicationIdData;
        } else if (ctx != MQPMO_SET_IDENTITY_CONTEXT && ctx != MQPMO_SET_ALL_CONTEXT) {
            md.userId = blank ? "" : USER; md.accountingToken = blank ? null : token(); md.applicationIdData = "";
        }
        if (ctx == MQPMO_PASS_ALL_CONTEXT) {
            md.putApplicationType = saved.putApplicationType; md.putApplicationName = saved.putApplicationName;
            md.putDateTime = saved.putDateTime; md.applicationOriginData = saved.applicationOriginData;
        } else if (ctx != MQPMO_SET_ALL_CONTEXT) {
            GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            now.setTimeInMillis(System.currentTimeMillis() / 10 * 10);
            md.putApplicationType = blank ? MQAT_NO_CONTEXT : MQAT_JAVA; md.putApplicationName = blank ? "" : APP;
            md.putDateTime = blank ? null : now; md.applicationOriginData = "";
        }
        md.format = pad(md.format, 8); md.replyToQueueName = pad(md.replyToQueueName, 48);
        md.replyToQueueManagerName = pad(md.replyToQueueManagerName, 48); md.userId = pad(md.userId, 12);
        md.applicationIdData = pad(md.applicationIdData, 32); md.putApplicationName = pad(md.putApplicationName, 28);
        md.applicationOriginData = pad(md.applicationOriginData, 4);
        md.messageId = fix(md.messageId, 24); md.correlationId = fix(md.correlationId, 24);
        md.accountingToken = fix(md.accountingToken, 32); md.groupId = fix(md.groupId, 24);
        if (md.replyToQueueManagerName.isBlank() && !md.replyToQueueName.isBlank()) md.replyToQueueManagerName = pad(qmName, 48);
        if (md.characterSet == MQCCSI_Q_MGR || md.characterSet == MQCCSI_INHERIT) md.characterSet = ccsid();
        if (md.persistence == MQPER_PERSISTENCE_AS_Q_DEF) md.persistence = psist;
        if (md.priority == MQPRI_PRIORITY_AS_Q_DEF) md.priority = prty;
        return md;
    }

    /** After a put the caller's MQMD holds the ids and context the queue manager set. */
    static void writeBack(MQMD md, MQMD m) {
        m.messageId = md.messageId.clone(); m.correlationId = md.correlationId.clone();
        m.userId = md.userId; m.accountingToken = md.accountingToken.clone(); m.applicationIdData = md.applicationIdData;
        m.putApplicationType = md.putApplicationType; m.putApplicationName = md.putApplicationName;
        m.putDateTime = md.putDateTime; m.applicationOriginData = md.applicationOriginData;
        m.replyToQueueManagerName = md.replyToQueueManagerName;
    }

    // ---------------------------------------------------------------- command server

    /** A request put on the command queue: answered at once on its reply-to queue. */
    void command(MQMD rq, byte[] body) throws IOException, MQException {
        // The request is handled on the putting thread while it holds the queue manager lock.
        // Replies therefore reach the reply-to queue before put returns, instead of arriving later
        // from a separate command server. A reply-to queue that is remote, unknown or not local,
        // after one alias step, gets no reply and no report.
        if (!MQFMT_ADMIN.equals(rq.format)) return;             // not PCF: discarded
        PCFMessage in;
        try {
            MQMessage m = new MQMessage();
            m.encoding = rq.encoding;
            m.characterSet = rq.characterSet;
            m.write(body);
            m.seek(0);
            in = new PCFMessage(m);
        } catch (Exception e) {
            return;
        }
        sweep();
        List<PCFMessage> out = answer(in);
        String rqn = rq.replyToQueueName.trim(), rqm = rq.replyToQueueManagerName.trim();
        Properties d = queueDef(rqn);
        if (d != null && qtype(d) == MQQT_ALIAS) d = queueDef(rqn = target(d));
        // Replies go only to a local queue of this queue manager, reached directly or through one
        // alias. In every other case they are dropped silently, with nothing sent to a dead-letter
        // queue.
        if (d == null || qtype(d) != MQQT_LOCAL || !(rqm.isEmpty() || rqm.equals(qmName))) return;
        for (PCFMessage r : out) {
            MQMessage m = new MQMessage();
            m.messageType = MQMT_REPLY;
            m.format = MQFMT_ADMIN;
            m.encoding = rq.encoding;
            m.characterSet = ccsid();
            m.priority = rq.priority;
            m.persistence = rq.persistence;
            m.correlationId = (rq.report & MQRO_PASS_CORREL_ID) != 0 ? rq.correlationId : rq.messageId;
            m.messageId = (rq.report & MQRO_PASS_MSG_ID) != 0 ? rq.messageId : MQMI_NONE;
            r.write(m);
            store(rqn, prepare(0, m, new MQPutMessageOptions(), 0, 0), body(m), false);
        }
    }

    List<PCFMessage> answer(PCFMessage rq) throws IOException {
        int cmd = rq.getCommand();
        int[] want = null;                                         // the requested attribute list
        for (Object p : Collections.list(rq.getParameters())) {
            Object v = ((com.ibm.mq.headers.pcf.PCFParameter) p).getValue();
            if (want == null && v instanceof int[]) want = (int[]) v;
        }
        List<Map<Integer, Object>> rows = new ArrayList<>();
        int notFound = MQRC_UNKNOWN_OBJECT_NAME;
        switch (cmd) {
            case MQCMD_INQUIRE_Q_MGR:
                rows.add(qmgrRow());
                break;
            case MQCMD_INQUIRE_Q: {
                String mask = str(rq, MQCA_Q_NAME);
                int t = num(rq, MQIA_Q_TYPE, MQQT_ALL);
                for (Map.Entry<String, Properties> e : queueDefs().entrySet()) {
                    int qt = qtype(e.getValue());
                    if (like(mask, e.getKey()) && (t == MQQT_ALL ? qt != MQQT_CLUSTER : t == qt)) rows.add(queueRow(e.getKey(), e.getValue()));
                }
                break;
            }
            case MQCMD_RESET_Q_STATS:
                for (Map.Entry<String, Properties> e : queueDefs().entrySet()) {
                    if (!like(str(rq, MQCA_Q_NAME), e.getKey()) || qtype(e.getValue()) != MQQT_LOCAL) continue;
                    Properties s = stats(e.getKey(), 0, 0);
                    rows.add(row(MQCA_Q_NAME, e.getKey(), MQIA_HIGH_Q_DEPTH, num(s, "HIGH", 0),
                            MQIA_MSG_ENQ_COUNT, num(s, "ENQ", 0), MQIA_MSG_DEQ_COUNT, num(s, "DEQ", 0)));
                    save(dir.resolve("state/msgs/" + e.getKey() + "/.stats"), props("ENQ", "0", "DEQ", "0", "HIGH", "" + depth(e.getKey())));
                }
                break;
            case MQCMD_CLEAR_Q: {
                String n = str(rq, MQCA_Q_NAME);
                Properties d = queueDef(n);
                if (d == null) return List.of(response(cmd, 1, true, MQCC_FAILED, MQRC_UNKNOWN_OBJECT_NAME));
                if (qtype(d) != MQQT_LOCAL) return List.of(response(cmd, 1, true, MQCC_FAILED, MQRCCF_Q_WRONG_TYPE));
                int[] c = opens(n);
                if (c[0] + c[1] > 0 || depth(n) > messages(n, false).size()) return List.of(response(cmd, 1, true, MQCC_FAILED, MQRC_OBJECT_IN_USE));
                for (Path p : messages(n, false)) Files.delete(p);
                rows.add(new LinkedHashMap<>());
                break;
            }
            case MQCMD_INQUIRE_CHANNEL: {
                notFound = MQRCCF_NONE_FOUND;
                int t = num(rq, MQIACH_CHANNEL_TYPE, MQCHT_ALL);
                for (Map.Entry<String, Properties> e : objects("channels").entrySet()) {
                    Properties d = e.getValue();
                    if (like(str(rq, MQCACH_CHANNEL_NAME), e.getKey()) && (t == MQCHT_ALL || t == chltype(d)))
                        rows.add(row(MQCACH_CHANNEL_NAME, e.getKey(), MQIACH_CHANNEL_TYPE, chltype(d),
                                MQCACH_XMIT_Q_NAME, str(d, "XMITQ"), MQCACH_MCA_USER_ID, str(d, "MCAUSER"),
                                MQIACH_MAX_MSG_LENGTH, num(d, "MAXMSGL", 4194304),
                                MQCACH_SSL_CIPHER_SPEC, str(d, "SSLCIPH"), MQCACH_SEC_EXIT_NAME, str(d, "SCYEXIT")));
                }
                break;
            }
            case MQCMD_INQUIRE_CHANNEL_STATUS: {
                notFound = MQRCCF_CHL_STATUS_NOT_FOUND;
                SortedMap<String, Properties> defs = objects("channels");
                for (Map.Entry<String, Properties> e : objects("chstatus").entrySet()) {
                    if (!like(str(rq, MQCACH_CHANNEL_NAME), e.getKey())) continue;
                    Properties s = new Properties();
                    s.putAll(defs.getOrDefault(e.getKey(), new Properties()));
                    s.putAll(e.getValue());
                    int st = sym(s, "STATUS", "MQCHS_", MQCHS_RUNNING);
                    rows.add(row(MQCACH_CHANNEL_NAME, e.getKey(), MQCACH_CONNECTION_NAME, str(s, "CONNAME"),
                            MQCACH_XMIT_Q_NAME, str(s, "XMITQ"), MQIACH_CHANNEL_STATUS, st,
                            MQIACH_CHANNEL_SUBSTATE, sym(s, "SUBSTATE", "MQCHSSTATE_", MQCHSSTATE_OTHER),
                            MQIACH_MSGS, num(s, "MSGS", 0), MQIACH_BYTES_SENT, num(s, "BYTSSENT", 0),
                            MQIACH_BYTES_RECEIVED, num(s, "BYTSRCVD", 0), MQIACH_BUFFERS_SENT, num(s, "BUFSSENT", 0),
                            MQIACH_BUFFERS_RECEIVED, num(s, "BUFSRCVD", 0),
                            MQIACH_MCA_STATUS, sym(s, "MCASTAT", "MQMCAS_", st == MQCHS_RUNNING ? MQMCAS_RUNNING : MQMCAS_STOPPED),
                            MQCACH_LAST_MSG_DATE, str(s, "LSTMSGDA"), MQCACH_LAST_MSG_TIME, str(s, "LSTMSGTI"),
                            MQCACH_CHANNEL_START_DATE, str(s, "CHSTADA"), MQCACH_CHANNEL_START_TIME, str(s, "CHSTATI"),
                            MQCACH_MCA_JOB_NAME, str(s, "JOBNAME"), MQCACH_MCA_USER_ID, str(s, "MCAUSER")));
                }
                break;
            }
            case MQCMD_INQUIRE_NAMELIST:
                notFound = MQRCCF_NONE_FOUND;
                for (Map.Entry<String, Properties> e : objects("namelists").entrySet()) {
                    if (!like(str(rq, MQCA_NAMELIST_NAME), e.getKey())) continue;
                    String[] names = Arrays.stream(e.getValue().getProperty("NAMES", "").split(","))
                            .map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
                    Map<Integer, Object> r = row(MQCA_NAMELIST_NAME, e.getKey(), MQIA_NAME_COUNT, names.length);
                    if (names.length > 0) r.put(MQCA_NAMES, names);
                    rows.add(r);
                }
                break;
            case MQCMD_INQUIRE_PROCESS:
                notFound = MQRCCF_NONE_FOUND;
                for (Map.Entry<String, Properties> e : objects("processes").entrySet()) {
                    Properties d = e.getValue();
                    if (like(str(rq, MQCA_PROCESS_NAME), e.getKey()))
                        rows.add(row(MQCA_PROCESS_NAME, e.getKey(), MQCA_APPL_ID, str(d, "APPLICID"),
                                MQCA_ENV_DATA, str(d, "ENVRDATA"), MQCA_USER_DATA, str(d, "USERDATA"),
                                MQIA_APPL_TYPE, sym(d, "APPLTYPE", "MQAT_", MQAT_UNIX)));
                }
                break;
            case MQCMD_INQUIRE_TOPIC_STATUS:
                rows.addAll(MQTopic.topicStatus(this, str(rq, MQCA_TOPIC_STRING)));
                break;
            case MQCMD_INQUIRE_SUB_STATUS:
                rows.addAll(MQTopic.subStatus(this, str(rq, MQCACF_SUB_NAME)));
                break;
            default:
                // Only the commands listed above are answered. Any other command, such as defining
                // or deleting an object, gets a single failed response with MQRCCF_COMMAND_FAILED,
                // whereas the real command server carries many of them out.
                return List.of(response(cmd, 1, true, MQCC_FAILED, MQRCCF_COMMAND_FAILED));
        }
        // An inquiry that matches nothing yields one failed response. Its reason depends on the
        // command: MQRC_UNKNOWN_OBJECT_NAME for queues, and MQRCCF_NONE_FOUND or
        // MQRCCF_CHL_STATUS_NOT_FOUND where the cases above set it.
        if (rows.isEmpty()) return List.of(response(cmd, 1, true, MQCC_FAILED, notFound));
        List<PCFMessage> out = new ArrayList<>();
        for (Map<Integer, Object> r : rows) {
            PCFMessage m = response(cmd, out.size() + 1, out.size() == rows.size() - 1, MQCC_OK, MQRC_NONE);
            boolean first = true;
            for (Map.Entry<Integer, Object> e : r.entrySet()) {
                // The first pair of a row, the object's name, is always sent. Other attributes are
                // sent only when the request carried no integer-list parameter, listed MQIACF_ALL,
                // or named that attribute. The first integer list found in the request is taken as
                // the attribute list, whichever parameter it came from.
                if (first || want == null || contains(want, MQIACF_ALL) || contains(want, e.getKey())) {
                    Object v = e.getValue();
                    if (v instanceof Integer) m.addParameter(e.getKey(), (Integer) v);
                    else if (v instanceof String[]) m.addParameter(e.getKey(), (String[]) v);
                    else if (v instanceof byte[]) m.addParameter(e.getKey(), (byte[]) v);
                    else m.addParameter(e.getKey(), v.toString());
                }
                first = false;
            }
            out.add(m);
        }
        return out;
    }

    static PCFMessage response(int cmd, int seq, boolean last, int cc, int rc) {
        PCFMessage m = new PCFMessage(MQCFT_RESPONSE, cmd, seq, last);
        m.getHeader().setCompCode(cc);
        m.getHeader().setReason(rc);
        return m;
    }

    /** A reply row from id, value pairs; the first pair is the object's name. */
    static Map<Integer, Object> row(Object... kv) {
        Map<Integer, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((Integer) kv[i], kv[i + 1]);
        return m;
    }

    /** A string parameter of a request ("*" when absent). */
    static String str(PCFMessage m, int id) {
        Object v = m.getParameterValue(id);
        return v == null ? "*" : v.toString().trim();
    }

    /** An attribute ("" when absent). */
    static String str(Properties p, String key) {
        return p.getProperty(key, "");
    }

    static int num(PCFMessage m, int id, int dflt) {
        Object v = m.getParameterValue(id);
        return v instanceof Integer ? (Integer) v : dflt;
    }

    static boolean contains(int[] a, int v) {
        for (int x : a) if (x == v) return true;
        return false;
    }

    /** An MQ generic name: a trailing * matches any rest. */
    static boolean like(String mask, String name) {
        return mask.endsWith("*") ? name.startsWith(mask.substring(0, mask.length() - 1)) : mask.equals(name);
    }

    static int chltype(Properties d) {
        String v = d.getProperty("CHLTYPE", "SVRCONN").toUpperCase();
        v = Map.of("SDR", "SENDER", "SVR", "SERVER", "RCVR", "RECEIVER", "RQSTR", "REQUESTER").getOrDefault(v, v);
        return sym(props("T", v), "T", "MQCHT_", MQCHT_SVRCONN);
    }

    Map<Integer, Object> qmgrRow() throws IOException {
        Properties q = qmgr();
        // The platform is always MQPL_UNIX and the command level always 940, whatever host this
        // runs on. Only the CCSID, dead-letter queue, default transmission queue, maximum message
        // length and channel auto-definition exit come from qmgr.properties, and the other queue
        // manager attributes are not reported at all.
        return row(MQCA_Q_MGR_NAME, qmName, MQIA_PLATFORM, MQPL_UNIX, MQIA_CODED_CHAR_SET_ID, ccsid(),
                MQIA_COMMAND_LEVEL, 940, MQCA_DEAD_LETTER_Q_NAME, q.getProperty("DEADQ", "SYSTEM.DEAD.LETTER.QUEUE"),
                MQCA_DEF_XMIT_Q_NAME, str(q, "DEFXMITQ"), MQIA_MAX_MSG_LENGTH, num(q, "MAXMSGL", 4194304),
                MQCA_CHANNEL_AUTO_DEF_EXIT, str(q, "CHADEXIT"));
    }

    Map<Integer, Object> queueRow(String n, Properties d) throws IOException {
        int t = qtype(d);
        // Queue rows carry only this fixed set of attributes. Anything else in a definition file
        // is never reported, and depth and open counts appear only for local queues.
        Map<Integer, Object> m = row(MQCA_Q_NAME, n, MQIA_Q_TYPE, t, MQIA_INHIBIT_PUT, is(d, "PUT", "DISABLED") ? 1 : 0);
        if (t != MQQT_REMOTE) m.put(MQIA_INHIBIT_GET, is(d, "GET", "DISABLED") ? 1 : 0);
        if (t == MQQT_LOCAL || t == MQQT_MODEL) {
            m.putAll(row(MQIA_USAGE, is(d, "USAGE", "XMITQ") ? MQUS_TRANSMISSION : MQUS_NORMAL,
                    MQIA_MAX_Q_DEPTH, num(d, "MAXDEPTH", 5000), MQIA_MAX_MSG_LENGTH, num(d, "MAXMSGL", 4194304),
                    MQIA_TRIGGER_CONTROL, is(d, "TRIGGER", "YES") ? MQTC_ON : MQTC_OFF,
                    MQIA_TRIGGER_TYPE, sym(d, "TRIGTYPE", "MQTT_", MQTT_FIRST), MQIA_TRIGGER_DEPTH, num(d, "TRIGDPTH", 1),
                    MQIA_TRIGGER_MSG_PRIORITY, num(d, "TRIGMPRI", 0), MQCA_TRIGGER_DATA, str(d, "TRIGDATA"),
                    MQCA_INITIATION_Q_NAME, str(d, "INITQ"), MQCA_PROCESS_NAME, str(d, "PROCESS"),
                    MQCA_BACKOUT_REQ_Q_NAME, str(d, "BOQNAME"), MQIA_BACKOUT_THRESHOLD, num(d, "BOTHRESH", 0)));
            if (t == MQQT_LOCAL) {
                int[] c = opens(n);
                m.putAll(row(MQIA_CURRENT_Q_DEPTH, depth(n), MQIA_OPEN_INPUT_COUNT, c[0], MQIA_OPEN_OUTPUT_COUNT, c[1]));
            }
        } else if (t == MQQT_ALIAS) {
            m.put(MQCA_BASE_Q_NAME, target(d));
        } else if (t == MQQT_REMOTE) {
            m.putAll(row(MQCA_REMOTE_Q_NAME, str(d, "RNAME"), MQCA_REMOTE_Q_MGR_NAME, str(d, "RQMNAME"),
                    MQCA_XMIT_Q_NAME, str(d, "XMITQ")));
        }
        return m;
    }

    static String[] dateTime(long millis) {
        if (millis <= 0) return new String[] { "", "" };
        String s = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date(millis));
        return s.split(" ");
    }
}
