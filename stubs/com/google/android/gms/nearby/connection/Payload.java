// Stand-in for com.google.android.gms.nearby.connection.Payload (Google Play services Nearby
// Connections): a payload of bytes or of a file, with its id. A received file payload holds the
// air's copy of the file, reachable through asFile().asJavaFile().
package com.google.android.gms.nearby.connection;

import java.io.FileNotFoundException;
import java.util.UUID;

public final class Payload {
    public @interface Type {
        int BYTES = 1;
        int FILE = 2;
        int STREAM = 3;
    }

    public static final class File {
        private final java.io.File javaFile;

        File(java.io.File javaFile) {
            this.javaFile = javaFile;
        }

        public java.io.File asJavaFile() {
            return javaFile;
        }
    }

    private final long id;
    private final int type;
    private final byte[] bytes;
    private final File file;

    Payload(long id, int type, byte[] bytes, File file) {
        this.id = id;
        this.type = type;
        this.bytes = bytes;
        this.file = file;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(UUID.randomUUID().getLeastSignificantBits(), Type.BYTES, bytes, null);
    }

    public static Payload fromFile(java.io.File javaFile) throws FileNotFoundException {
        if (!javaFile.isFile()) throw new FileNotFoundException(javaFile.getPath());
        return new Payload(UUID.randomUUID().getLeastSignificantBits(), Type.FILE, null, new File(javaFile));
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public byte[] asBytes() {
        return bytes;
    }

    public File asFile() {
        return file;
    }
}
