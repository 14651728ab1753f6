// Stand-in for RxTools 1.7's RxZipTool (not served): zip and unzip with java.util.zip.
package com.vondear.rxtools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class RxZipTool {

    public static boolean unzipFile(String zipFilePath, String destDirPath) throws IOException {
        File destDir = new File(destDirPath);
        String destRoot = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(destRoot)) {
                    throw new IOException("zip entry outside the target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        copy(zis, os);
                    }
                }
            }
        }
        return true;
    }

    public static boolean zipFiles(Collection<File> files, String zipFilePath) throws IOException {
        if (files == null || zipFilePath == null) {
            return false;
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
            for (File file : files) {
                zip(file, "", zos);
            }
        }
        return true;
    }

    private static void zip(File file, String prefix, ZipOutputStream zos) throws IOException {
        String name = prefix + file.getName();
        if (file.isDirectory()) {
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    zip(child, name + "/", zos);
                }
            }
        } else {
            zos.putNextEntry(new ZipEntry(name));
            try (InputStream is = new FileInputStream(file)) {
                copy(is, zos);
            }
            zos.closeEntry();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
