/*
 * Keeps the protobuf FileDescriptors used for decoding as an immutable DescriptorSet snapshot,
 * which is replaced as a whole on every add or remove. Readers call getDescriptorSet without
 * locking, while addDescriptor and removeDescriptor are synchronized and publish through a
 * volatile field. The constructor seeds two built-in entries and then loads the files kept in the
 * folder. Each added set is built file by file: an import is resolved first against the files of
 * the same set and then against the current snapshot. The snapshot is swapped only after building
 * succeeds.
 */
package com.xk72.protobuf;

import com.google.protobuf.AnyProto;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compiled descriptor sets (protoc --descriptor_set_out) the protobuf viewers decode with. The
 * first two entries are built in; added files are kept in a folder and loaded again at start.
 */
public class DescriptorRegistry {

    private static final Logger LOG = Logger.getLogger(DescriptorRegistry.class.getName());

    private final File folder;
    /**
     * Volatile, so a snapshot assigned inside a synchronized method is seen by callers of
     * getDescriptorSet, which does not lock.
     */
    private volatile DescriptorSet set;

    public DescriptorRegistry(File folder) {
        this.folder = folder;
        // The built-ins must be in the set before loadFolder runs, because kept files that import
        // descriptor.proto or any.proto resolve them through set.findFile.
        set = new DescriptorSet(new DescriptorEntry[] {
                new DescriptorEntry("descriptor.proto", new FileDescriptor[] { DescriptorProtos.getDescriptor() }, true),
                new DescriptorEntry("any.proto", new FileDescriptor[] { AnyProto.getDescriptor() }, true) });
        loadFolder();
    }

    public DescriptorSet getDescriptorSet() {
        return set;
    }

    /** Parses and adds a descriptor set under the name; its imports must already be registered. */
    public synchronized void addDescriptor(String name, InputStream in) throws IOException, DescriptorValidationException {
        // The stream is read fully once, so the same bytes can be both parsed and saved.
        byte[] bytes = in.readAllBytes();
        // Building comes before any write, so a parse or validation failure saves nothing and
        // leaves the set unchanged.
        DescriptorEntry entry = build(name, FileDescriptorSet.parseFrom(bytes));
        if (folder != null) {
            Files.createDirectories(folder.toPath());
            Files.write(new File(folder, name).toPath(), bytes);
        }
        List<DescriptorEntry> entries = new ArrayList<>();
        // An added entry with the same name is dropped and replaced, but a built-in of that name
        // is kept. For example, adding "any.proto" leaves the built-in in place and appends a
        // second entry with that name.
        for (DescriptorEntry e : set.getEntries()) if (!e.name.equals(name) || e.builtIn) entries.add(e);
        entries.add(entry);
        set = new DescriptorSet(entries.toArray(new DescriptorEntry[0]));
    }

    /** Removes an added entry; refused for built-ins and while another entry imports its files. */
    public synchronized void removeDescriptor(DescriptorEntry entry) throws IOException {
        if (entry.builtIn) throw new IllegalArgumentException("内置描述符不能删除: " + entry.name);
        List<DescriptorEntry> entries = new ArrayList<>(Arrays.asList(set.getEntries()));
        // DescriptorEntry does not override equals, so removal matches by identity; pass an entry
        // taken from getEntries().
        entries.remove(entry);
        // If any file of a remaining entry directly imports one of this entry's files, the method
        // throws before anything is deleted or replaced.
        for (DescriptorEntry other : entries)
            for (FileDescriptor f : other.files)
                for (FileDescriptor dep : f.getDependencies())
                    if (Arrays.asList(entry.files).contains(dep))
                        throw new IllegalStateException(other.name + " 需要 " + dep.getName());
        if (folder != null) Files.deleteIfExists(new File(folder, entry.name).toPath());
        set = new DescriptorSet(entries.toArray(new DescriptorEntry[0]));
    }

    /** Builds the files in dependency order, resolving imports within the set or the registry. */
    private DescriptorEntry build(String name, FileDescriptorSet fds) throws DescriptorValidationException {
        // Files are indexed by proto name, so an import between files of the same set resolves
        // whatever their order in the list.
        Map<String, FileDescriptorProto> protos = new HashMap<>();
        for (FileDescriptorProto p : fds.getFileList()) protos.put(p.getName(), p);
        Map<String, FileDescriptor> built = new HashMap<>();
        List<FileDescriptor> files = new ArrayList<>();
        // The built map memoises results, so a file imported by several others is built once and
        // shared. For example, with a.proto (importing b.proto) listed before b.proto, building
        // a.proto builds b.proto by recursion, and b.proto's own turn returns the cached one.
        for (FileDescriptorProto p : fds.getFileList()) files.add(build(p, protos, built));
        return new DescriptorEntry(name, files.toArray(new FileDescriptor[0]), false);
    }

    private FileDescriptor build(FileDescriptorProto p, Map<String, FileDescriptorProto> protos, Map<String, FileDescriptor> built)
            throws DescriptorValidationException {
        FileDescriptor f = built.get(p.getName());
        if (f != null) return f;
        List<FileDescriptor> deps = new ArrayList<>();
        for (String dep : p.getDependencyList()) {
            // A file in the same set takes precedence over one of the same name already in the
            // registry. A name found in neither gives null.
            FileDescriptor d = protos.containsKey(dep) ? build(protos.get(dep), protos, built) : set.findFile(dep);
            if (d == null) throw new IllegalArgumentException("缺少依赖项: " + dep);
            deps.add(d);
        }
        // buildFrom checks the file against the dependencies in import order and throws
        // DescriptorValidationException on a mismatch.
        f = FileDescriptor.buildFrom(p, deps.toArray(new FileDescriptor[0]));
        built.put(p.getName(), f);
        return f;
    }

    /** Loads the kept files, retrying those whose imports come from a later one. */
    private void loadFolder() {
        // A null folder, or a directory that listFiles cannot read, means nothing is loaded.
        File[] files = folder == null ? null : folder.listFiles(File::isFile);
        if (files == null) return;
        List<File> pending = new ArrayList<>(Arrays.asList(files));
        // Sorting by path name makes the load order the same on every start.
        pending.sort(null);
        boolean progress = true;
        // Passes repeat while the previous pass loaded at least one file. For example, if a.desc
        // imports from b.desc, pass one fails a.desc and loads b.desc, and pass two loads a.desc.
        while (!pending.isEmpty() && progress) {
            progress = false;
            // The loop iterates over a copy because successful files are removed from pending
            // inside it.
            for (File f : new ArrayList<>(pending)) {
                try {
                    DescriptorEntry e = build(f.getName(), FileDescriptorSet.parseFrom(Files.readAllBytes(f.toPath())));
                    List<DescriptorEntry> entries = new ArrayList<>(Arrays.asList(set.getEntries()));
                    entries.add(e);
                    set = new DescriptorSet(entries.toArray(new DescriptorEntry[0]));
                    pending.remove(f);
                    progress = true;
                } catch (Exception ex) {
                    LOG.log(Level.FINE, "Descriptor not loaded yet: " + f, ex);
                }
            }
        }
        // These files failed in a pass that loaded nothing, so no further retry could help.
        for (File f : pending) LOG.warning("Descriptor could not be loaded: " + f);
    }
}
