// Stand-in for ML Kit text recognition, which runs only on an Android device: a plain recognizer
// that recognises no text (an empty result for every image).
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

interface TextRecognizer : java.io.Closeable {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    @JvmStatic fun getClient(options: TextRecognizerOptions): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage): Task<Text> = Tasks.forResult(Text("", emptyList()))
        override fun close() {}
    }
}
