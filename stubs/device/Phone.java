package device;

import java.awt.Graphics2D;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Part of the phone's stand-in: MicroEmulator's device, completed with the one MIDP 2.0 call
 * the game needs that MicroEmulator leaves out, Graphics.getDisplayColor on a mutable image.
 * Its images keep 24-bit colour, so every colour shows as itself. device/phone.xml names it.
 */
public class Phone extends J2SEDevice {
	private DeviceDisplay display;

	public DeviceDisplay getDeviceDisplay() {
		if (display == null) {
			display = new J2SEDeviceDisplay(getEmulatorContext()) {
				public Image createImage(int width, int height) {
					return new J2SEMutableImage(width, height) {
						public Graphics getGraphics() {
							Graphics2D g = (Graphics2D) getImage().getGraphics();
							g.setClip(0, 0, getWidth(), getHeight());
							J2SEDisplayGraphics graphics = new J2SEDisplayGraphics(g, this) {
								public int getDisplayColor(int color) {
									return color & 0xffffff;
								}
							};
							graphics.setColor(0);
							return graphics;
						}
					};
				}
			};
		}
		return display;
	}
}
