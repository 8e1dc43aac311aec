/*
 * Opens MongoDB clients from a connection string with a five-second server-selection timeout,
 * optionally authenticating against the database named in that string. check builds a client,
 * forces one round trip by counting a collection, and closes the client again.
 */
package com.garralin.ime.core.support.mongo;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * MongoDB 连接: 连接参数为 mongodb://host:port/database 形式的连接串
 */
public class MongoUtil {

    public static MongoClient connect(String connParams, String user, String pwd) {
        ConnectionString connectionString = new ConnectionString(connParams);
        MongoClientSettings.Builder builder = MongoClientSettings.builder()
                .applyConnectionString(connectionString)
                .applyToClusterSettings(b -> b.serverSelectionTimeout(5, TimeUnit.SECONDS));
        if (StringUtils.isNotBlank(user)) {
            // The credential's source is the database parsed from the connection string, and a
            // null password becomes an empty one.
            builder.credential(MongoCredential.createCredential(user, getDb(connParams),
                    StringUtils.defaultString(pwd).toCharArray()));
        }
        return MongoClients.create(builder.build());
    }

    /**
     * 连接并读取一次集合, 无法连接时抛出异常
     */
    public static void check(String connParams, String user, String pwd, String collection) {
        try (MongoClient client = connect(connParams, user, pwd)) {
            // countDocuments makes the driver actually contact a server, so an unreachable host
            // fails here after the selection timeout rather than at connect.
            client.getDatabase(getDb(connParams)).getCollection(collection).countDocuments();
        }
    }

    public static String getDb(String connParams) {
        return new ConnectionString(connParams).getDatabase();
    }
}
