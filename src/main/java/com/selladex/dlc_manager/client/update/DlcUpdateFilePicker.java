/*
 * Opens a native open-file dialog filtered to .zip files and returns the chosen path, or null when
 * the player cancels.
 */
package com.selladex.dlc_manager.client.update;

import java.nio.file.Path;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** The system's open-file dialog for update zips, through LWJGL's TinyFileDialogs. */
public final class DlcUpdateFilePicker {
    private DlcUpdateFilePicker() {
    }

    /** The zip the player picked, or null when the dialog was cancelled. */
    public static Path pickUpdateZip(String title) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The filter pattern and its pointer buffer live on the LWJGL memory stack, so they
            // are valid only inside this try block, which also covers the dialog call.
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*.zip")).flip();
            String picked = TinyFileDialogs.tinyfd_openFileDialog(title, null, filters, "Zip files", false);
            return picked == null ? null : Path.of(picked);
        }
    }
}
