/*
 * Finds connected-texture rule files in one resource pack, which is either a folder or a zip
 * archive, and reads a single rule file into Properties. list walks the two roots under
 * assets/minecraft/, or every zip entry under that prefix, and keeps the .properties paths that
 * pass the name checks. It returns them sorted and relative to assets/minecraft/. One instance
 * carries its entry and rule budgets across every list call, so reusing it for many packs shares
 * the 100000-entry and 1024-rule limits between them.
 */
package neutron.core.module.visual;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class CtmPackFiles {
   private static final String ASSETS = "assets/minecraft/";
   private static final String[] ROOTS = new String[]{"mcpatcher/ctm/", "optifine/ctm/"};
   /**
    * Reduced by one for each directory, file or zip entry visited; going below zero throws
    * IOException.
    */
   private int remainingEntries = 100000;
   /**
    * Reduced by one for each accepted rule path; going below zero throws IOException.
    */
   private int remainingRules = 1024;

   List<String> list(File file) throws IOException {
      ArrayList paths = new ArrayList();
      Path pack = file.toPath();
      if (Files.isDirectory(pack)) {
         Path assets = pack.resolve("assets/minecraft/");
         String[] roots = ROOTS;
         int count = roots.length;

         for(int i = 0; i < count; ++i) {
            String folder = roots[i];
            Path root = assets.resolve(folder);
            // Only walk real folders that stay inside the pack
            if (Files.isDirectory(root, new LinkOption[]{LinkOption.NOFOLLOW_LINKS}) && root.toRealPath().startsWith(pack.toRealPath())) {
               // With no link-following option and a maximum depth of 24, the walk stays bounded;
               // each directory and each file costs one entry.
               Files.walkFileTree(root, Collections.emptySet(), 24, new SimpleFileVisitor<Path>() {
                  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                     CtmPackFiles.this.visit();
                     return FileVisitResult.CONTINUE;
                  }

                  public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                     CtmPackFiles.this.visit();
                     if (attrs.isRegularFile()) {
                        // Paths are made relative to assets and always use '/', matching the form
                        // of zip entry names.
                        CtmPackFiles.this.add(paths, assets.relativize(path).toString().replace(File.separatorChar, '/'));
                     }

                     return FileVisitResult.CONTINUE;
                  }
               });
            }
         }
      } else if (Files.isRegularFile(pack) && Files.size(pack) <= 268435456L) {
         ZipFile zip = new ZipFile(file);
         Throwable primary = null;

         try {
            // Rejects the archive before reading any entry when its entry count already exceeds
            // the remaining budget.
            if (zip.size() > this.remainingEntries) {
               throw new IOException("CTM entry limit");
            }

            Enumeration entries = zip.entries();

            while(entries.hasMoreElements()) {
               this.visit();
               ZipEntry entry = (ZipEntry)entries.nextElement();
               if (!entry.isDirectory()) {
                  String name = entry.getName();
                  if (name.startsWith("assets/minecraft/")) {
                     this.add(paths, name.substring("assets/minecraft/".length()));
                  }
               }
            }
         } catch (Throwable failure) {
            primary = failure;
            throw failure;
         } finally {
            if (zip != null) {
               if (primary != null) {
                  try {
                     zip.close();
                  } catch (Throwable suppressed) {
                     primary.addSuppressed(suppressed);
                  }
               } else {
                  zip.close();
               }
            }

         }
      }

      // Sorting makes the rule order independent of file-system or archive order.
      Collections.sort(paths);
      return paths;
   }

   private void add(List<String> paths, String name) throws IOException {
      // Only .properties files under one of the roots count. Names over 256 characters, names
      // containing '..' or '//', and names with characters other than letters, digits, '_', '.',
      // '/' and '-' are skipped silently and use none of the rule budget.
      if ((name.startsWith(ROOTS[0]) || name.startsWith(ROOTS[1])) && name.endsWith(".properties")) {
         if (name.length() <= 256 && !name.contains("..") && !name.contains("//") && name.matches("[a-zA-Z0-9_./-]+")) {
            if (--this.remainingRules < 0) {
               throw new IOException("CTM rule limit");
            } else {
               paths.add(name);
            }
         }
      }
   }

   private void visit() throws IOException {
      if (--this.remainingEntries < 0) {
         throw new IOException("CTM entry limit");
      }
   }

   /**
    * Reads the whole stream into memory and parses it only after the stream is closed, which
    * happens on every path.
    */
   static Properties read(InputStream source) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      InputStream stream = source;
      Throwable primary = null;

      try {
         byte[] buffer = new byte[2048];

         int count;
         while((count = stream.read(buffer)) != -1) {
            // The check runs before writing, so exactly 8192 bytes is accepted and one more byte
            // throws.
            if (bytes.size() + count > 8192) {
               throw new IOException("CTM property size limit");
            }

            bytes.write(buffer, 0, count);
         }
      } catch (Throwable failure) {
         primary = failure;
         throw failure;
      } finally {
         if (source != null) {
            if (primary != null) {
               try {
                  stream.close();
               } catch (Throwable suppressed) {
                  primary.addSuppressed(suppressed);
               }
            } else {
               source.close();
            }
         }

      }

      Properties props = new Properties();
      props.load(new ByteArrayInputStream(bytes.toByteArray()));
      return props;
   }
}
