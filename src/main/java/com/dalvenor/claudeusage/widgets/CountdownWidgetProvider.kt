/*
 * Subclass whose only addition is passing Face.COUNTDOWN to the FaceWidgetProvider constructor.
 */
package com.dalvenor.claudeusage.widgets

class CountdownWidgetProvider : FaceWidgetProvider(Face.COUNTDOWN)
