package com.garralin.ime.three.util;

import cn.hutool.core.util.ZipUtil;

/**
 * 解压缩工具
 */
public class CompressUtil {

    /**
     * Inflates zlib-compressed bytes (the height samples of a terrain tile).
     */
    public static byte[] decompressByteArray(byte[] data) {
        return ZipUtil.unZlib(data);
    }
}
