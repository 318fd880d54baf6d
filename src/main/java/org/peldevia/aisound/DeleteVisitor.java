/*
 * Deletes a directory tree when passed to Files.walkFileTree: files are removed as visited, and
 * each directory only after its contents, so it is empty when deleted.
 */
package org.peldevia.aisound;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/** 递归删除目录树的文件访问器。 */
public final class DeleteVisitor extends SimpleFileVisitor<Path> {
    @Override
    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
            throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(final Path directory, final IOException failure)
            throws IOException {
        // An error while listing the directory is rethrown, ending the walk instead of deleting a
        // non-empty directory.
        if (failure != null) {
            throw failure;
        }
        Files.delete(directory);
        return FileVisitResult.CONTINUE;
    }
}
