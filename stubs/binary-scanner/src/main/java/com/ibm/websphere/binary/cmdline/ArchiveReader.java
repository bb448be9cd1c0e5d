/*
 * Part of the binary scanner stand-in (see BinaryScanner in this package): reads an application
 * archive, nested archives too, and the classes and methods each class file refers to.
 */
package com.ibm.websphere.binary.cmdline;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ArchiveReader {

	/** One archive of the application: the binary itself or an archive inside it. */
	static class Module {
		final String path;
		final List<String> classes = new ArrayList<String>();
		final TreeSet<String> packages = new TreeSet<String>();
		final List<String> libraries = new ArrayList<String>();

		Module(String path) {
			this.path = path;
		}
	}

	/** What one class file refers to: class names (a/b/C) and methods (a.b.C.m(int)). */
	static class ClassFile {
		final String entry;
		final String className;
		final TreeSet<String> classRefs = new TreeSet<String>();
		final TreeSet<String> methodRefs = new TreeSet<String>();

		ClassFile(String entry, String className) {
			this.entry = entry;
			this.className = className;
		}
	}

	final List<Module> modules = new ArrayList<Module>();
	final List<ClassFile> classFiles = new ArrayList<ClassFile>();

	/**
	 * Read the archive; a stream that holds no zip entry is not an archive.
	 */
	void read(String path, InputStream in) throws IOException {
		Module module = new Module(path);
		modules.add(module);
		ZipInputStream zip = new ZipInputStream(in);
		boolean isArchive = false;
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			isArchive = true;
			String name = entry.getName();
			String lower = name.toLowerCase();
			if (lower.endsWith(".class") && !lower.endsWith("module-info.class")) {
				ClassFile classFile = readClass(path + "!/" + name, zip.readAllBytes());
				classFiles.add(classFile);
				module.classes.add(classFile.className);
				int dot = classFile.className.lastIndexOf('.');
				module.packages.add(dot < 0 ? "" : classFile.className.substring(0, dot));
			} else if (lower.endsWith(".jar") || lower.endsWith(".war") || lower.endsWith(".rar")) {
				module.libraries.add(name);
				read(path + "!/" + name, new ByteArrayInputStream(zip.readAllBytes()));
			}
		}
		if (!isArchive) {
			throw new IOException("Not an archive: " + path);
		}
	}

	/**
	 * Read the constant pool of a class file.
	 */
	static ClassFile readClass(String entry, byte[] bytes) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		if (in.readInt() != 0xCAFEBABE) {
			throw new IOException("Not a class file: " + entry);
		}
		in.readUnsignedShort();
		in.readUnsignedShort();
		int count = in.readUnsignedShort();
		String[] utf8 = new String[count];
		int[][] refs = new int[count][];
		int[] tags = new int[count];
		for (int i = 1; i < count; i++) {
			int tag = in.readUnsignedByte();
			tags[i] = tag;
			switch (tag) {
			case 1:
				utf8[i] = in.readUTF();
				break;
			case 3: case 4:
				in.readInt();
				break;
			case 5: case 6:
				in.readLong();
				i++;
				break;
			case 7: case 8: case 16: case 19: case 20:
				refs[i] = new int[] { in.readUnsignedShort() };
				break;
			case 9: case 10: case 11: case 12: case 17: case 18:
				refs[i] = new int[] { in.readUnsignedShort(), in.readUnsignedShort() };
				break;
			case 15:
				in.readUnsignedByte();
				in.readUnsignedShort();
				break;
			default:
				throw new IOException("Unknown constant pool tag " + tag + " in: " + entry);
			}
		}
		in.readUnsignedShort();
		String thisClass = utf8[refs[in.readUnsignedShort()][0]];
		ClassFile classFile = new ClassFile(entry, thisClass.replace('/', '.'));
		for (int i = 1; i < count; i++) {
			if (tags[i] == 7) {
				String name = utf8[refs[i][0]].replaceAll("^\\[+L?|;$", "");
				if (!name.equals(thisClass)) {
					classFile.classRefs.add(name);
				}
			} else if (tags[i] == 10 || tags[i] == 11) {
				String owner = utf8[refs[refs[i][0]][0]].replace('/', '.');
				int[] nameAndType = refs[refs[i][1]];
				classFile.methodRefs.add(owner + "." + utf8[nameAndType[0]] + "(" + parameters(utf8[nameAndType[1]]) + ")");
			}
		}
		return classFile;
	}

	private static final Map<Character, String> PRIMITIVES = new LinkedHashMap<Character, String>();
	static {
		String[][] primitives = { { "B", "byte" }, { "C", "char" }, { "D", "double" }, { "F", "float" },
				{ "I", "int" }, { "J", "long" }, { "S", "short" }, { "Z", "boolean" } };
		for (String[] p : primitives) {
			PRIMITIVES.put(p[0].charAt(0), p[1]);
		}
	}

	/**
	 * The parameter types of a method descriptor: "(Ljava/lang/String;[I)V" gives
	 * "java.lang.String,int[]".
	 */
	static String parameters(String descriptor) {
		List<String> types = new ArrayList<String>();
		int i = 1;
		while (descriptor.charAt(i) != ')') {
			int dims = 0;
			while (descriptor.charAt(i) == '[') {
				dims++;
				i++;
			}
			String type;
			if (descriptor.charAt(i) == 'L') {
				int end = descriptor.indexOf(';', i);
				type = descriptor.substring(i + 1, end).replace('/', '.');
				i = end + 1;
			} else {
				type = PRIMITIVES.get(descriptor.charAt(i));
				i++;
			}
			types.add(type + "[]".repeat(dims));
		}
		return String.join(",", types);
	}
}
