// Stand-in for a MongoDB server (none can be had here): mongo-java-server with its in-memory backend,
// on 127.0.0.1 at the port given as first argument (default 27017), until the process is killed.
// Street and tile data sources reach it with connParams mongodb://127.0.0.1:<port>/<db>.
package com.garralin.ime.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        // INFO to the console (src/main/resources); logback's default prints every wire message
        System.setProperty("logback.configurationFile", "mongo-stand-in-logback.xml");
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        Thread.currentThread().join();
    }
}
