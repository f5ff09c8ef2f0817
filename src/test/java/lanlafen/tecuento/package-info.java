/**
 * The tests draw as the device does, so that all of them share one Robolectric sandbox and with it
 * the one stand-in server of PruebaApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package lanlafen.tecuento;

import org.robolectric.annotation.GraphicsMode;
