/*
 * Starts one in-memory MongoDB server on first use, on a free loopback port, and builds connection
 * strings to it for any database name.
 */
package com.garralin.ime;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * 测试用的 MongoDB: mongo-java-server 在 127.0.0.1 的随机端口上, 整个测试进程共用一个
 */
public final class TestMongo {

    private static MongoServer server;

    private TestMongo() {
    }

    /**
     * 数据库 db 的连接串, 即数据源的 connParams
     */
    public static synchronized String uri(String db) {
        if (server == null) {
            server = new MongoServer(new MemoryBackend());
            // Port 0 lets the system choose; the real port is read back below.
            server.bind("127.0.0.1", 0);
        }
        return "mongodb://127.0.0.1:" + server.getLocalAddress().getPort() + "/" + db;
    }
}
