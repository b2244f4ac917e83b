/*
 * A single full-screen canvas, created in the static initializer, that shows a splash image, a
 * status line with a progress bar and, in locked mode, a counter. The static setters change shared
 * state and queue a repaint through Display.callSerially: refresh() limits it to the bottom status
 * strip, and refreshAll() covers the whole screen. lock(), unlock() and flashTick() manage locked
 * mode and its periodic timer. Key events pass through the MultiME global handlers into the __key
 * methods, where pressing # while locked starts a one-second unlock timer.
 */
package agent;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.settings.Settings;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * экран, который показывает статус подключения
 * единственный экземпляр класса
 */
public class StatusCanvas extends Canvas implements Runnable, PublicKeys {
	static {
		MultiME.classLoaded( "agent.t" );
	}

	private static StatusCanvas instance;	// ссылка на текущий экземпляр; за этой ссылкой вызывать setter'ы
	private static String status = new String();
	/**
	 * Bar fill in percent; setProgress keeps it within -99..100.
	 */
	private static int progress;	// 0..100
	private static int canvasWidth, canvasHeight, fontHeight;
	private static Font font;

	/**
	 * Set by lock() and showBusy's sibling lock only; while true, flashTick counts ticks and key
	 * presses are handled by __keyPressed.
	 */
	private static boolean locked = false;
	public static boolean longPressing = false;
	public static boolean showInfo = false;
	public static Image splashImage = null;
	private static boolean keyPending = false;
	private static int messageCount = 0;
	/**
	 * Holds the one-second unlock task started by #; it is replaced on each press and cancelled by
	 * any other key.
	 */
	private static Timer unlockTimer;
	/**
	 * Runs the periodic repaint task while locked; lock() cancels the old timer before creating a
	 * new one, so only one runs.
	 */
	private static Timer flashTimer;

	private int[] dirtyRegion;

	public static StatusCanvas getInstance() {
		return instance;
	}

	public static void setStatus(String newStatus) {
		// A null status becomes an empty string. instance must exist, which the static initializer
		// guarantees until staticSuperCleaningRoutine clears it.
		status = newStatus != null ? newStatus.trim() : new String();
		instance.refresh();
	}

	public static void setProgress(int offset) {
		// Values wrap modulo 100, but non-zero multiples of 100 become 100: 100 → 100, 200 → 100,
		// 150 → 50, 0 → 0.
		progress = offset != 0 & offset % 100 == 0 ? 100 : offset % 100;
		instance.refresh();
	}

	public static boolean isLocked() {
		return locked;
	}

	static {
		font = Font.getDefaultFont();
		fontHeight = font.getHeight();

		instance = new StatusCanvas();
		instance.setFullScreenMode( true );
		canvasWidth = instance.getWidth();
		canvasHeight = instance.getHeight();

		try {
			splashImage = MultiME.createImage( "/res/splash.png", "agent.t" );
		} catch (IOException ex) {
			// ignore
		}
	}

	/**
	 * перерисовать только строку статуса
	 */
	public void refresh() {
		// The strip is the full width and the bottom fontHeight+2 pixels, where the status text
		// and bar are drawn.
		dirtyRegion = new int[]{0, canvasHeight - fontHeight - 2, canvasWidth, fontHeight + 2};
		// run() executes later on the UI thread and reads dirtyRegion then, so the last refresh or
		// refreshAll call before it runs decides the area repainted.
		JAgent.display.callSerially( this );
	}

	public void refreshAll() {
		dirtyRegion = null;
		JAgent.display.callSerially( this );
	}

	public void run() {
		if (dirtyRegion == null) {
			repaint();
		}
		else if (dirtyRegion.length >= 4) {
			repaint( dirtyRegion[0], dirtyRegion[1], dirtyRegion[2], dirtyRegion[3] );
		}
		else {
			repaint();
		}
	}

	protected void paint(Graphics graphics) {
		// Size is re-read on each paint, so the layout follows the canvas's current dimensions.
		canvasWidth = getWidth();
		canvasHeight = getHeight();

		graphics.setColor( 0 );
		graphics.fillRect( 0, 0, canvasWidth, canvasHeight );

		// A repaint limited to the status strip has a clip starting below this line, so the
		// splash, clock, counter and separator are skipped.
		if (graphics.getClipY() < (canvasHeight - fontHeight - 2)) {
			// верхнюю часть экрана рисовать только если она попадает в область перерисовки

			if (splashImage != null) {
				graphics.drawImage( splashImage, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER );
			}

			graphics.setColor( 0xff0000 );
			graphics.setFont( Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM ) );

			if (showInfo) {
				graphics.setColor( 0xffffff );
				graphics.drawString( ByteCodec.currentTime() + "  " + ByteCodec.currentDate(), canvasWidth / 2, 2, Graphics.TOP | Graphics.HCENTER );
			}

			if (messageCount > 0) {
				graphics.drawString( "Сообщений: " + messageCount, canvasWidth / 2, canvasHeight - fontHeight - 4, Graphics.BASELINE | Graphics.HCENTER );
			}
			graphics.setFont( font );

			graphics.setColor( 0x6666bb );
			graphics.setStrokeStyle( Graphics.SOLID );
			graphics.drawLine( 0, canvasHeight - fontHeight - 3, canvasWidth, canvasHeight - fontHeight - 3 );
		}

		// For example, progress 20 on a 240-pixel-wide screen gives a 48-pixel bar.
		int position = progress * canvasWidth / 100;
		graphics.setFont( font );
		graphics.setColor( 0xff0000 );
		graphics.drawString( status, canvasWidth / 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER );

		if (position > 0) {
			// The clip is narrowed to the bar and the status is redrawn in black. Text over the
			// bar appears black, and the rest stays red.
			graphics.setClip( 0, getHeight() - fontHeight - 2, position, fontHeight + 2 );
			graphics.setColor( 0x6666bb );
			graphics.fillRect( 0, getHeight() - fontHeight - 2, position, fontHeight + 2 );
			graphics.setColor( 0x000000 );
			graphics.drawString( status, canvasWidth / 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER );
		}
	}

	/**
	 * Turns the backlight off and brings this canvas to the front. If setting 31 is on, a repaint
	 * task runs every 20 seconds.
	 */
	public static synchronized void lock() {
		setStatus( "Заблокировано" );
		setProgress( 0 );
		messageCount = 0;
		locked = true;

		JAgent.light.setBacklight( 0 );
		JAgent.display.setCurrent( instance );

		// периодическая задача, если включено в настройках
		if (Settings.getBool( 31, false )) {
			if (flashTimer != null) {
				flashTimer.cancel();
			}
			flashTimer = new Timer();
			flashTimer.schedule( new AgentTask( AgentTask.ACTION_REPAINT ), 20000L, 20000L );
		}
	}

	public static synchronized void unlock() {
		locked = false;
		messageCount = 0;
		// The backlight is restored only when setting 39 is on; otherwise it stays as lock() left
		// it.
		if (Settings.getBool( 39, false )) {
			JAgent.light.setBacklight( 255 );
		}

		if (flashTimer != null) {
			flashTimer.cancel();
		}

		AgentUi.showContactList( false );
	}

	/**
	 * Counts ticks only while locked. It flashes the backlight for one second when setting 51 is 0
	 * and repaints the status strip.
	 */
	public static synchronized void flashTick() {
		if (locked) {
			messageCount++;
			if (Settings.getInt( 51, 0 ) == 0) {
				JAgent.display.flashBacklight( 1000 );
			}
			instance.refresh();
		}
	}

	public void keyPressed(int keyCode) {
		MultiME.globalKeyPressed( this, keyCode );
	}

	public void keyReleased(int key) {
		MultiME.globalKeyReleased( this, key );
	}

	public static synchronized void showBusy() {
		setStatus( "Выполнение запроса" );
		setProgress( 0 );
		messageCount = 0;

		JAgent.light.setBacklight( 0 );
		JAgent.display.setCurrent( instance );
	}

	/**
	 * Repeats the work of the static initializers, including creating a new instance. progress,
	 * unlockTimer and flashTimer keep their current values.
	 */
	public static void staticClinitSuperClone() {
		multime.MultiME.classLoaded( "agent.t" );
		status = new String();

		locked = false;

		longPressing = false;

		showInfo = false;

		splashImage = null;

		keyPending = false;

		messageCount = 0;

		font = Font.getDefaultFont();
		fontHeight = font.getHeight();

		instance = new StatusCanvas();
		instance.setFullScreenMode( true );
		canvasWidth = instance.getWidth();
		canvasHeight = instance.getHeight();

		try {
			splashImage = MultiME.createImage( "/res/splash.png", "agent.t" );
		} catch (IOException ex) {
			// ignore
		}
	}

	/**
	 * Pressing # while locked schedules ACTION_UNLOCK after one second; __keyReleased only clears
	 * longPressing and leaves that timer running. Any other key cancels a pending unlock, marks
	 * keyPending, repaints and lights the screen for one second.
	 */
	public void __keyPressed(int i) {
		if (locked) {
			if (i == KEY_POUND) {
				longPressing = true;
				if (unlockTimer != null) {
					unlockTimer.cancel();
				}
				unlockTimer = new Timer();
				unlockTimer.schedule( new AgentTask( AgentTask.ACTION_UNLOCK ), 1000L );
			}
			else {
				if (unlockTimer != null) {
					unlockTimer.cancel();
				}

				keyPending = true;

				repaint();
				JAgent.light.backlightFor( 1000 );
			}
		}
	}

	public void keyRepeated(int i) {
		MultiME.globalKeyRepeated( this, i );
	}

	public void __keyRepeated(int i) {
	}

	public void __keyReleased(int i) {
		longPressing = false;
	}

	/**
	 * After this runs, instance and status are null, so setStatus, setProgress and lock fail until
	 * staticClinitSuperClone runs.
	 */
	public static void staticSuperCleaningRoutine() {
		instance = null;

		status = null;

		progress = 0;

		canvasWidth = 0;

		canvasHeight = 0;

		locked = false;

		longPressing = false;

		showInfo = false;

		splashImage = null;

		keyPending = false;

		messageCount = 0;

		unlockTimer = null;

		flashTimer = null;
	}
}
