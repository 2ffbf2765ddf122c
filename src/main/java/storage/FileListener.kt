/*
 * A callback given a ready file and an int, plus an empty marker for file sources.
 */
package storage

import java.io.File

interface FileListener {
    fun onFileReady(file: File, i: Int)
}

interface FileSource
