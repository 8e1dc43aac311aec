/*
 * Serves 3D model tiles from a directory of Berkeley DB files, where the data source's connection
 * parameters hold the directory path and each regular file ending in .bdb is one dataset named
 * after its file name without the extension. Every lookup opens the dataset file, reads from it
 * and closes it again, so no handle outlives a call; that is why the pool methods do nothing and
 * getDaoObject returns null. Before touching a file, the dataset-level methods check with
 * isInsideSource that the dataset name cannot resolve to a path outside the directory.
 */
package com.garralin.ime.three.dao;

import com.garralin.ime.core.constants.TileType;
import com.garralin.ime.core.entity.DataSource;
import com.garralin.ime.three.domain.Tile;
import com.garralin.ime.three.domain.TileInfo;
import com.sleepycat.db.Cursor;
import com.sleepycat.db.Database;
import com.sleepycat.db.DatabaseConfig;
import com.sleepycat.db.DatabaseEntry;
import com.sleepycat.db.DatabaseException;
import com.sleepycat.db.LockMode;
import com.sleepycat.db.OperationStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service("DatasourceThreeBDB")
public class DatasourceThreeBDB implements IDatasourceThree {

    Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void checkConnectionString(DataSource ds) {
        // The connection parameters are used as a plain directory path.
        String directory = ds.getConnParams();
        try {
            File sourceFile = new File(directory);
            // Passes as soon as one regular file ends in .bdb, compared case-insensitively, so
            // "A.BDB" counts as well.
            if (sourceFile.exists() && sourceFile.isDirectory()) {
                File[] fs = sourceFile.listFiles();
                assert fs != null;
                for (File f : fs) {
                    if (f.isFile() && f.getName().toLowerCase().endsWith(".bdb")) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing becomes a RuntimeException carrying only the directory;
            // the original cause is not attached.
            throw new RuntimeException("BDB三维模型数据源连接出错" + directory);
        }
        // Reached when the path is missing, is not a directory, or holds no .bdb file.
        throw new RuntimeException("BDB三维模型数据源连接出错" + directory);
    }

    @Override
    public void checkDataset(DataSource ds, String datasetName) {
        // A dataset "roads" maps to "<directory>/roads.bdb".
        File f = new File(ds.getConnParams(), datasetName + ".bdb");
        // Assert.state throws IllegalStateException when the file lies outside the directory, is
        // missing or is not a regular file.
        Assert.state(isInsideSource(ds, f) && f.exists() && f.isFile(), "数据源不存在或个数有误 : " + f.getAbsolutePath());
        try {
            // Opening and closing at once only proves that Berkeley DB can open the file; any
            // error is rethrown as a RuntimeException.
            Database db = new Database(f.getAbsolutePath(), null, new DatabaseConfig());
            db.close();
        } catch (Exception e) {
            throw new RuntimeException("BDB三维数据源检查数据集出错" + f.getAbsolutePath());
        }
    }

    @Override
    public void startConnectionPool(DataSource ds) {

    }

    @Override
    public void destroyConnectionPool() {

    }

    @Override
    public Object getDaoObject(DataSource ds) {
        return null;
    }

    @Override
    public List<TileInfo> getDatasets(DataSource ds) {
        List<TileInfo> result = new ArrayList<>();
        File root = new File(ds.getConnParams());
        // listFiles returns null when the root is not a readable directory, and the assert is
        // checked only when assertions are enabled.
        File[] fs = root.listFiles();
        assert fs != null;
        for (File f : fs) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(".bdb")) {
                try {
                    // "Roads.BDB" becomes the dataset name "Roads".
                    String name = FilenameUtils.removeExtension(f.getName());
                    TileInfo ti = new TileInfo();
                    ti.setName(name);
                    ti.setTileType(TileType.Model.name);
                    result.add(ti);
                } catch (Exception e) {
                    logger.error(f.getAbsolutePath() + "获取BDB三维模型数据集信息出错", e);
                }
            }
        }
        return result;
    }

    @Override
    public TileInfo getDataset(DataSource ds, String datasetName) {
        File f = new File(ds.getConnParams(), datasetName + ".bdb");
        // Unlike checkDataset, an unknown, outside or unopenable dataset yields null here instead
        // of an exception.
        if (isInsideSource(ds, f) && f.exists() && f.isFile()) {
            try {
                Database db = new Database(f.getAbsolutePath(), null, new DatabaseConfig());
                db.close();
                String name = FilenameUtils.removeExtension(f.getName());
                TileInfo ti = new TileInfo();
                ti.setName(name);
                ti.setTileType(TileType.Model.name);
                return ti;
            } catch (Exception e) {
                logger.error("获取BDB模型数据集信息出错", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public Tile getTile(DataSource ds, String datasetName, String key) {
        File f = new File(ds.getConnParams(), datasetName + ".bdb");
        if (isInsideSource(ds, f) && f.exists() && f.isFile()) {
            Database db = null;
            try {
                DatabaseConfig dbConfig = new DatabaseConfig();
                db = new Database(f.getAbsolutePath(), null, dbConfig);
                // keys are stored NUL-terminated
                String aKey = key + "\0";
                DatabaseEntry theKey = new DatabaseEntry(aKey.getBytes(StandardCharsets.UTF_8));
                DatabaseEntry theData = new DatabaseEntry();
                if (db.get(null, theKey, theData, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
                    byte[] retData = theData.getData();
                    Tile tile = new Tile();
                    tile.setData(retData);
                    // The stored tile key keeps the trailing NUL, so a caller asking for "k" gets
                    // back "k\0".
                    tile.setKey(aKey);
                    // The handle is closed on both the hit and the miss path, and the catch block
                    // closes it too.
                    db.close();
                    return tile;
                }
                db.close();
                return null;
            } catch (Exception e) {
                logger.error("获取三维模型BDB数据源出错", e);
                try {
                    if (db != null) db.close();
                } catch (DatabaseException ignored) {
                }
                return null;
            }
        }
        return null;
    }

    @Override
    public void saveConfig(DataSource ds, String datasetName, String configJson) {
        // Configuration cannot be written to this kind of source, so every call throws.
        throw new RuntimeException("bdb数据源不支持保存配置");
    }

    private static boolean isInsideSource(DataSource ds, File f) {
        try {
            // new File(dir, "") resolves to the directory itself, and normalize removes "..", so
            // with base /data/m the dataset "../x" resolves to /data/x.bdb, which fails
            // startsWith.
            Path base = new File(ds.getConnParams(), "").toPath().toAbsolutePath().normalize();
            Path path = f.toPath().toAbsolutePath().normalize();
            // The directory itself is rejected even though it trivially starts with the base path.
            return path.startsWith(base) && !path.equals(base);
        } catch (InvalidPathException e) {
            // Paths the platform cannot represent are treated as outside the source.
            return false;
        }
    }

    /**
     * Debug entry point that walks a fixed database with a cursor, printing each key from the end
     * backwards; keys are decoded with the platform default charset.
     */
    public static void main(String[] args) {
        Cursor cursor = null;
        try {
            Database myDatabase = new Database(
                "\\\\203.0.113.10\\3DTilesBuilder_Alpha_X86\\Output\\zhucheng_JJGC_Lod.bdb",
                null, new DatabaseConfig());
            cursor = myDatabase.openCursor(null, null);
            DatabaseEntry foundKey = new DatabaseEntry();
            DatabaseEntry foundData = new DatabaseEntry();
            while (cursor.getPrev(foundKey, foundData,
                LockMode.DEFAULT) == OperationStatus.SUCCESS) {
                String theKey = new String(foundKey.getData());
                System.out.println("Key : " + theKey);
            }
        } catch (Exception de) {
            de.printStackTrace();
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (DatabaseException e) {
                e.printStackTrace();
            }
        }
    }

}
