/* Stand-in for the Box cloud-storage API's remote file entry under its shortened name. */
package com.b.a.a;

public class a_2 {

    private final long id;
    private final String name;
    private final long size;

    public a_2(long id, String name, long size) {
        this.id = id;
        this.name = name;
        this.size = size;
    }

    /** File id. */
    public long a() {
        return id;
    }

    /** File name. */
    public String b() {
        return name;
    }

    /** Size in bytes. */
    public long e() {
        return size;
    }
}
