/*
 * Gives the GUI its Open and Import actions and saves or exports a session frame through file
 * choosers, on top of the session handling it inherits. Save writes to the frame's own file, or
 * falls back to Save As when the frame has none. Save As offers four session formats and writes
 * through exportSession. The frame remembers the file only when exportSession reports success.
 * Export offers eight formats and writes with the exporter whose filter is selected when the
 * dialog confirms. Both dialogs build their chooser with chooser and fix the chosen name with
 * withExtension before saving.
 */
package com.xk72.charles;

import com.xk72.charles.export.AbstractExportFormat;
import com.xk72.charles.export.CsvExporter;
import com.xk72.charles.export.HarExporter;
import com.xk72.charles.export.JsonSessionExporter;
import com.xk72.charles.export.JsonSummaryFileFormat;
import com.xk72.charles.export.SessionExporter;
import com.xk72.charles.export.TraceExporter;
import com.xk72.charles.export.XmlExporter;
import com.xk72.charles.export.XmlSummaryExporter;
import com.xk72.charles.gui.lib.FileChoosers;
import com.xk72.charles.gui.lib.SaveCallback;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * The session manager of the GUI: Open and Import actions, and saving and exporting a session frame
 * through file choosers.
 */
public class CharlesGUIFileManager extends SessionManager {
    static final Logger logger = Logger.getLogger("com.xk72.charles.CharlesGUIFileManager");

    public final Action openAction = new CharlesGUIFileManager$1(this, "打开会话…", "打开一个或多个会话文件");
    public final Action importAction = new CharlesGUIFileManager$2(this, "导入…", "把文件导入为一个新会话");

    /** Each file becomes its own session (one for all AMF, JSON and other files). */
    void openFiles(File[] files) throws IOException {
        importSessions(files);
    }

    /** All files go into one new session. */
    void importFiles(File[] files) throws IOException {
        importAsOneSession(files);
    }

    public void save(SessionFrame frame) {
        // A null file means the frame has never been saved, so the user is asked for a location.
        if (frame.getFile() == null) {
            saveAs(frame);
        } else {
            write(frame, frame.getFile());
        }
    }

    public void saveAs(final SessionFrame frame) {
        // The first filter passed becomes the selected one (see chooser), so the dialog opens on
        // the native session format.
        JFileChooser fc = chooser(charlesFormat, jsonSessionFormat, xmlFormat, harFormat);
        // Characters that are illegal in Windows file names become underscores. For example, a
        // frame named "a/b:c" is offered as "a_b_c.chls" in the chooser's current directory.
        fc.setSelectedFile(new File(fc.getCurrentDirectory(), frame.getName().replaceAll("[\\\\/:*?\"<>|]", "_") + ".chls"));
        FileChoosers.showSaveDialog(fc, new SaveCallback() {
            public File getFile(File chosen) {
                // Forced: unless the selected filter accepts the name, its first extension is
                // appended, even when the name already ends in some other extension.
                return withExtension(chosen, fc.getFileFilter(), true);
            }

            public void save(File file) throws IOException {
                write(frame, file);
            }
        });
    }

    private void write(SessionFrame frame, File file) {
        try {
            // exportSession returns false when the extension names no export format; the frame
            // then keeps its previous file, and a later Save does not go to the unwritable name.
            if (exportSession(frame.getSession(), file)) {
                frame.setFile(file);
            }
        } catch (Exception e) {
            // Failures are shown to the user rather than thrown, so save and the Save As callback
            // return normally after an error.
            CharlesContext.getInstance().error("保存会话失败", e.toString(), e);
        }
    }

    /** Writes the session in a chosen format, including the JSON and XML summaries. */
    public void export(final SessionFrame frame) {
        // The order is shared with filters built below: index i of filters is the filter for
        // formats[i], and the first entry is the default choice.
        final AbstractExportFormat[] formats = {new SessionExporter(), new JsonSessionExporter(), new XmlExporter(), new HarExporter(),
                new TraceExporter(), new CsvExporter(), new JsonSummaryFileFormat(), new XmlSummaryExporter()};
        final ExtensionFileFilter[] filters = new ExtensionFileFilter[formats.length];
        for (int i = 0; i < formats.length; i++) {
            filters[i] = new ExtensionFileFilter(formats[i].getExtension(), formats[i].getFormatName());
        }
        final JFileChooser fc = chooser(filters);
        FileChoosers.showSaveDialog(fc, new SaveCallback() {
            public File getFile(File chosen) {
                // Not forced: any name with a dot after its first character is kept as typed. For
                // example, "log.txt" saved with the CSV filter stays "log.txt" but is written as
                // CSV.
                return withExtension(chosen, fc.getFileFilter(), false);
            }

            public void save(File file) throws IOException {
                // indexOf gives -1 if the current filter is not one of these; clamping to 0 then
                // writes with the first format, the session exporter.
                int i = Math.max(0, Arrays.asList(filters).indexOf(fc.getFileFilter()));
                formats[i].exportSession(frame.getSession(), file);
            }
        });
    }

    private static JFileChooser chooser(ExtensionFileFilter... filters) {
        JFileChooser fc = FileChoosers.createFileChooser();
        for (ExtensionFileFilter f : filters) {
            fc.addChoosableFileFilter(f);
        }
        // With the all-files filter removed, the selected filter is one of the
        // ExtensionFileFilters added here, which the cast in withExtension relies on.
        fc.setAcceptAllFileFilterUsed(false);
        // Needs at least one filter; an empty argument list would throw here.
        fc.setFileFilter(filters[0]);
        return fc;
    }

    /** Adds the filter's first extension when the name has none (or, when forced, is not one of its). */
    private static File withExtension(File chosen, FileFilter filter, boolean force) {
        String name = chosen.getName();
        ExtensionFileFilter f = (ExtensionFileFilter) filter;
        // lastIndexOf('.') > 0 ignores a leading dot, so ".hidden" counts as having no extension
        // and gets one appended.
        if (f.accept(chosen) || (!force && name.lastIndexOf('.') > 0)) {
            return chosen;
        }
        // Appends to the full path, so the file stays in the chosen directory; only the filter's
        // first extension is used.
        return new File(chosen.getPath() + "." + f.getExtensions().get(0));
    }
}
