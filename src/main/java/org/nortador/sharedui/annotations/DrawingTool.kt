package org.nortador.sharedui.annotations

enum class DrawingTool { HandDraw, StraightLine, Rectangle, Ellipse }
