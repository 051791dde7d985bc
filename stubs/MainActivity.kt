// Stand-in de la app Capacitor (fuera de este repo): solo la actividad de inicio que abre el widget.
package com.fennelin.pulse

import android.app.Activity

class MainActivity : Activity()
