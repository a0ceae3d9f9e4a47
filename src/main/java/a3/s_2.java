package a3;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.io.FilesKt;
import z2.c_2;

/** Kotlin's deleteRecursively and mapOf(pairs). */
public final class s_2 {

    public static boolean H0(File file) {
        return FilesKt.deleteRecursively(file);
    }

    public static Map I0(c_2... pairs) {
        Map map = new LinkedHashMap();
        for (c_2 pair : pairs) {
            map.put(pair.g, pair.h);
        }
        return map;
    }
}
