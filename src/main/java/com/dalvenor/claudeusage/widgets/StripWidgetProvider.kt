package com.dalvenor.claudeusage.widgets

/** Widget provider that pins the Strip face. */
class StripWidgetProvider : FaceWidgetProvider(Face.STRIP)
