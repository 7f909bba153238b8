/*
 * Gson model of disk space figures whose field names match the JSON keys; getters expose total and
 * used space.
 */
package com.telralix.utilsone.gson;

import androidx.annotation.Keep;

@Keep
public class YandexDisk {
    protected long total_space;
    protected long used_space;
    protected long trash_size;

    public long getTotal() {
        return total_space;
    }

    public long getUsed() {
        return used_space;
    }
}
