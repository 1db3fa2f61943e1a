package org.nortador.sharedui.annotations

/** What a drag on the annotations overlay draws. */
enum class DrawingTool { HandDraw, StraightLine, Rectangle, Ellipse }
