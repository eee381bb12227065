package com.dalvenor.claudeusage.widgets

/** Widget provider that pins the Ring face. */
class RingWidgetProvider : FaceWidgetProvider(Face.RING)
