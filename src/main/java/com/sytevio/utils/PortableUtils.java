/*
 * Copies and deletes file trees by walking them with Files.walk.
 */
package com.sytevio.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

public class PortableUtils {

	public static void copyDirectory(File source, File targetDirectory) throws IOException {

		Path	sourcePath	= source.toPath();
		// The source folder itself becomes a child of the target: copyDirectory(a/conf, b) fills
		// b/conf.
		Path	targetPath	= targetDirectory.toPath().resolve(source.getName());
		Path	target		= null;

		try (Stream<Path> paths = Files.walk(sourcePath)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// The walk visits each directory before its contents, so folders exist before
				// their files are copied; the root relativizes to an empty path and maps to
				// targetPath.
				target = targetPath.resolve(sourcePath.relativize(path).toString());

				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public static void deleteDirectory(File directory) throws IOException {

		try (Stream<Path> paths = Files.walk(directory.toPath())) {
			// In reverse order every child path sorts before its parent, a prefix of it, so
			// contents are deleted before their folder.
			for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(path);
			}
		}
	}
}
