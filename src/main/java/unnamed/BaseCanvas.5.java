/*
 * Handles the canvas's input and painting helpers: key events go to a global dispatcher, while
 * touch events are rotated into screen coordinates, tested against the pager and tab bars, and
 * then routed to one panel, button, menu, page or soft key. pointerPressed records the element it
 * hit in the static touchTarget, and pointerDragged and pointerReleased send later events only to
 * that element before pointerReleased resets it to 0. Two timer tasks run on the shared timer: a
 * 200 ms animation task and a 50 ms scroll task. The painting helpers draw framed buttons with
 * image shadows, the splash screen with a progress or traffic line, and a full-screen translucent
 * wash.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

// Key and pointer input, the scroll and timer state, the pager and tab bar, and the painting
// of button shadows, the splash screen and translucent bars.
// Members used here, declared in other parts of this class:
//   public final void selectNext()
//   public final void selectPrevious()
//   public final void setPage(int index)
//   private void resetPanels()
//   private void clearSecondaryPanels()
//   private void clearMenuPanels()
//   public final void clearOverlay()
//   public final void showNotify()
//   private int rotateX(int x, int y)
//   public final int getRotatedWidth()
//   public final int getRotatedHeight()
public class BaseCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
	public Browser2 engine;
	public static int splashFrame;
	public static boolean showDebug;
	private Sprite sprite;
	public static boolean freeze2;
	public static boolean busy;
	public boolean busy2;
	public static SoftKey softKey;
	public static Command CMD_OPTIONS2;
	public static Command CMD_FORWARD;
	public static Command CMD_EXIT;
	public static Command CMD_UNFREEZE;
	public static Command CMD_ABOUT;
	public boolean showStats;
	public long keyPressTime;
	public static int[] altDigitKeys;
	public static int[] digitKeys;
	public static int[] labelIds;
	public boolean busy3;
	private AppUtil statusPanel;
	private AppUtil aboutButton;
	public AppUtil optionsPanel;
	private AppUtil sidePanel;
	private AppUtil exitButton;
	private AppUtil nextButton;
	private AppUtil startButton;
	private AppUtil topPanel;
	private AppUtil popupPanel;
	public static int[] cheatCode;
	public FakeDisplay fakeDisplay;
	public AppUtil page;
	public AppUtil[] pages;
	public int pageIndex;
	public boolean hasTabs;
	public boolean listMode;
	public boolean pagerVisible = false;
	public int currentItem = 1;
	public int firstVisibleItem = 1;
	public int visibleItemCount = 0;
	public boolean menuOpen;
	public AppUtil menuPanel;
	public AppUtil closeButton;
	private AppUtil overlay;
	private Image backgroundImage;
	/**
	 * Canvas game actions UP, DOWN, LEFT and RIGHT (1, 6, 2, 5 in MIDP); isNavKey matches an
	 * action against this list only.
	 */
	private int[] navActions = {1, 6, 2, 5};
	private TimerTask timerTask;
	public TimerTask scrollTask;
	public int selectedButton;
	public boolean scrolling;
	public boolean scrollPending;
	public long scrollStartTime;
	public int footerHeight;
	public static boolean freeze1;
	public int barHeight;
	/**
	 * Sliding window of the most recent key codes; checkCheatCode compares it position by position
	 * with cheatCode, so cheatCode must be at least as long as this array.
	 */
	private int[] keyHistory;
	private SoftKey leftSoftKey;
	private SoftKey rightSoftKey;
	public static Font appFont;
	public static Font smallFont;
	public Timer timer;
	public Image shadowTopRight;
	public Image shadowRight;
	public Image shadowBottomRight;
	public Image shadowBottom;
	public Image shadowBottomLeft;
	public static int[] colors;
	public boolean digitMapped;
	public static int loadingDots;
	/**
	 * Element code recorded on pointer press (0 means none) so that drag and release events go to
	 * the same element even after the pointer has moved off it.
	 */
	public static int touchTarget;

	/**
	 * Calls the page form's createUrl and copies its two results into Browser2's static labels; a
	 * form with flag set updates only format. Any exception clears the same fields instead, and
	 * null results are turned into "" at the end, so callers never see null here.
	 */
	public final void refreshLabels() {
		if(this.page.form != null) {
			try {
				String[] ex;
				// A blank first result is stored as an empty string rather than kept as is.
				if(StringUtil.isBlank((ex = this.page.form.createUrl(this.page.formData))[0])) {
					ex[0] = "";
				}

				Browser2.format = ex[0];
				if(!this.page.form.flag) {
					Browser2.cacheMode = ex[0];
					Browser2.state = ex[1];
				}
			} catch (Exception e) {
				Browser2.format = "";
				if(!this.page.form.flag) {
					Browser2.cacheMode = "";
					Browser2.state = "";
				}
			}

			if(Browser2.format == null) {
				Browser2.format = "";
			}

			if(Browser2.cacheMode == null) {
				Browser2.cacheMode = "";
			}

			if(Browser2.state == null) {
				Browser2.state = "";
			}

		}
	}

	/**
	 * Maps the digit keys '0' to '9' (key codes 48 to 57) through a lookup table and sets
	 * digitMapped; any other key code is returned unchanged. For example, 53 ('5') returns
	 * digitKeys[5], or altDigitKeys[5] when alternate is true. Both tables need at least ten
	 * entries.
	 */
	public final int mapDigit(int keyCode, boolean alternate) {
		int mapped;
		if(keyCode > 47 && keyCode < 58) {
			mapped = (alternate?altDigitKeys:digitKeys)[keyCode - 48];
			this.digitMapped = true;
		} else {
			mapped = keyCode;
		}

		return mapped;
	}

	/**
	 * Returns null for an index outside labelIds instead of throwing, so callers must check the
	 * result.
	 */
	public static String labelText(int index) {
		return index >= 0 && index < labelIds.length?AppUtil.getString(labelIds[index]):null;
	}

	private boolean isNavKey(int action) {
		for(int index = this.navActions.length - 1; index >= 0; --index) {
			if(action == this.navActions[index]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Records which key started the scroll and when, and marks a scroll as running. The repeating
	 * task is created only while scrollTask is null, so later calls only refresh this state and
	 * the existing task keeps running. It first fires after AppUtil.scrollDelay and then every 50
	 * ms. With animations disabled, no task is created.
	 */
	private void startScroll(int key) {
		this.scrollPending = true;
		this.scrollStartTime = System.currentTimeMillis();
		this.selectedButton = key;
		this.scrolling = true;
		if(this.scrollTask == null) {
			if(!AppUtil.disableAnim) {
				this.scrollTask = new SoundPlayer(this, 2);
				if(this.timer != null) {
					this.timer.schedule(this.scrollTask, AppUtil.scrollDelay, 50L);
				}
			}

		}
	}

	/**
	 * Only clears the flag; scrollTask itself is not cancelled here.
	 */
	public final void stopScroll() {
		this.scrolling = false;
	}

	public void keyPressed(int keyCode) {
		MultiME.globalKeyPressed(this, keyCode);
	}

	public void keyReleased(int keyCode) {
		MultiME.globalKeyReleased(this, keyCode);
	}

	public void keyRepeated(int keyCode) {
		MultiME.globalKeyRepeated(this, keyCode);
	}

	// Holding '#' for more than a second toggles the traffic statistics.
	private boolean handleHashLongPress(int keyCode) {
		// keyPressTime set to -1 marks the press as already used, so a long hold toggles the
		// statistics once rather than on every later event.
		if(this.keyPressTime != -1L && keyCode == 35 && System.currentTimeMillis() - this.keyPressTime > 1000L) {
			this.keyPressTime = -1L;
			// The assignment flips showStats first, and StoredFile is refreshed only when stats
			// were just turned on while busy.
			if((this.showStats = !this.showStats) && busy) {
				StoredFile.refresh();
			}

			this.digitMapped = false;
			this.showNotify();
			return true;
		} else {
			return false;
		}
	}

	private void checkCheatCode(int keyCode) {
		int index;
		// Shifts the history one step left, dropping the oldest key, so the newest key always ends
		// up in the last slot.
		for(index = 1; index < this.keyHistory.length; ++index) {
			this.keyHistory[index - 1] = this.keyHistory[index];
		}

		this.keyHistory[this.keyHistory.length - 1] = keyCode;

		// Stops at the first mismatch; the toggle fires only when every position matches. Inverted
		// and secret mode flip together with a 500 ms vibration, and entering the full sequence
		// again flips them back.
		for(index = 0; index < this.keyHistory.length; ++index) {
			if(this.keyHistory[index] != cheatCode[index]) {
				return;
			}

			if(index == this.keyHistory.length - 1) {
				AppUtil.inverted = !AppUtil.inverted;
				AppUtil.secretMode = !AppUtil.secretMode;
				this.fakeDisplay.vibrate(500);
			}
		}

	}

	public final void pointerPressed(int pointerX, int pointerY) {
		// Converts raw pointer coordinates into the rotated screen space, the same space that
		// getRotatedWidth and the hit tests use.
		int x = this.rotateX(pointerX, pointerY);
		int y = this.rotateY(pointerX, pointerY);
		int barBottom = this.page.y;
		int width = this.getRotatedWidth();
		// Decodes the pager arrow image only to get its width, which sets the arrow hit zones
		// below; this happens on every press.
		int arrowWidth = Image.createImage(AppUtil.pagerArrowData, 0, AppUtil.pagerArrowData.length).getWidth();
		int itemCount = -1;
		if(this.getList(this.page) != null) {
			itemCount = this.getList(this.page).size();
		}

		// pager bar: tapping an item steps the selection there, the arrows page back and forth
		if(this.pagerVisible && itemCount > 0 && y < barBottom && y > barBottom - this.barHeight) {
			// Pager items are centred between the two arrows. Example: width 240, itemWidth 16,
			// five visible items and 10 px arrows give itemsLeft (240-80-20-4)/2+2+10 = 80 and
			// itemsRight up to 160. A tap at x=100 targets firstVisibleItem + 20/16 =
			// firstVisibleItem + 1.
			int itemWidth = stringWidth(appFont, "00", true) + 2;
			int itemsLeft = (width - this.visibleItemCount * itemWidth - arrowWidth * 2 - 4) / 2 + 2 + arrowWidth;
			int itemsRight = itemsLeft + Math.min(itemCount, this.visibleItemCount) * itemWidth;
			if(x > itemsLeft && x < itemsRight) {
				int target = this.firstVisibleItem + (x - itemsLeft) / itemWidth;
				int delta;
				// Moves one item at a time, recomputing the distance on each pass, so the loop
				// relies on selectNext and selectPrevious moving currentItem one step toward the
				// target.
				do {
					if((delta = this.currentItem - target) > 0) {
						this.selectPrevious();
					} else if(delta < 0) {
						this.selectNext();
					}
				} while(delta != 0);
			} else if(x > 2 && x < 2 + arrowWidth && this.firstVisibleItem > 1) {
				this.selectPrevious();
			} else if(x > width - 2 - arrowWidth && x < width - 2 && this.firstVisibleItem + this.visibleItemCount <= itemCount) {
				this.selectNext();
			}
		}

		// When the pager is shown, the tab bar sits one bar height above it, so the tab hit band
		// moves up by that height.
		if(this.pagerVisible) {
			barBottom -= this.barHeight;
		}

		// tab bar above the pager
		if(this.hasTabs && this.pages.length > 1 && y < barBottom && y > barBottom - this.barHeight) {
			// Tabs share the width equally, each 2 px narrower, and are centred. Example: width
			// 240 with 3 pages gives tabWidth 78 and tabsLeft 3, so a tap at x=100 selects tab
			// 97/78 = 1.
			int tabWidth = width / this.pages.length - 2;
			int tabsLeft = (width - this.pages.length * tabWidth) / 2;
			if(x > tabsLeft && x < tabsLeft + this.pages.length * tabWidth) {
				int tab = (x - tabsLeft) / tabWidth;
				if(this.pageIndex != tab) {
					this.setPage(tab);
				}
			}
		}

		this.leftSoftKey.pressed = false;
		this.rightSoftKey.pressed = false;
		// The order of the tests sets priority: an open overlay takes every press and is
		// dismissed, then the first panel or button whose hitTest passes wins. A press outside all
		// of them goes to the page, then to the soft keys.
		if(this.overlay != null) {
			touchTarget = 6;
			this.clearOverlay();
		} else if(this.topPanel != null && this.topPanel.hitTest(x, y)) {
			touchTarget = 20;
			this.topPanel.press(x, y);
		} else if(this.popupPanel != null && this.popupPanel.hitTest(x, y)) {
			touchTarget = 19;
			this.popupPanel.press(x, y);
		} else if(this.exitButton != null && this.exitButton.hitTest(x, y)) {
			touchTarget = 18;
			this.exitButton.press(x, y);
		} else if(this.aboutButton != null && this.aboutButton.hitTest(x, y)) {
			touchTarget = 16;
			this.aboutButton.press(x, y);
		} else if(this.nextButton != null && this.nextButton.hitTest(x, y)) {
			touchTarget = 15;
			this.nextButton.press(x, y);
		} else if(this.sidePanel != null && this.sidePanel.hitTest(x, y)) {
			touchTarget = 14;
			this.sidePanel.press(x, y);
		} else if(this.startButton != null && this.startButton.hitTest(x, y)) {
			touchTarget = 13;
			this.startButton.press(x, y);
		} else if(this.closeButton != null && this.closeButton.hitTest(x, y)) {
			touchTarget = 3;
			this.closeButton.press(x, y);
		} else if(this.optionsPanel != null && this.optionsPanel.hitTest(x, y)) {
			// Pressing the options panel or the menu first clears other menu panels; the menu also
			// clears the secondary panels.
			this.clearMenuPanels();
			touchTarget = 17;
			this.optionsPanel.press(x, y);
		} else if(this.statusPanel != null && this.statusPanel.hitTest(x, y)) {
			touchTarget = 7;
			this.statusPanel.press(x, y);
		} else if(this.menuOpen && this.menuPanel.hitTest(x, y)) {
			this.clearMenuPanels();
			this.clearSecondaryPanels();
			touchTarget = 2;
			this.menuPanel.press(x, y);
		} else if(this.page != null && this.page.isInsideX(x)) {
			if(this.page != null) {
				touchTarget = 1;
				this.page.press(x, y);
			}
		} else {
			boolean leftHit = this.leftSoftKey.contains(x, y);
			boolean rightHit = this.rightSoftKey.contains(x, y);
			if(leftHit) {
				touchTarget = 4;
				this.leftSoftKey.pressed = true;
			} else if(rightHit) {
				touchTarget = 5;
				this.rightSoftKey.pressed = true;
			} else if(this.page != null) {
				touchTarget = 1;
				this.page.press(x, y);
			} else {
				touchTarget = 0;
			}
		}

		// The labels are refreshed after every press, since a press may have changed the page
		// form's data.
		this.refreshLabels();
		if(!AppUtil.suppressRepaint) {
			this.repaint();
		}
	}

	public final void pointerReleased(int pointerX, int pointerY) {
		int x = this.rotateX(pointerX, pointerY);
		int y = this.rotateY(pointerX, pointerY);
		// Recomputes the hit tests at the release point. A panel or button receives release only
		// if the pointer is over some panel; the pressed element is then chosen by touchTarget,
		// not by which panel is under the pointer.
		boolean panelHit = this.topPanel != null && this.topPanel.hitTest(x, y) || this.popupPanel != null && this.popupPanel.hitTest(x, y)
				|| this.exitButton != null && this.exitButton.hitTest(x, y) || this.aboutButton != null && this.aboutButton.hitTest(x, y)
				|| this.nextButton != null && this.nextButton.hitTest(x, y) || this.startButton != null && this.startButton.hitTest(x, y)
				|| this.sidePanel != null && this.sidePanel.hitTest(x, y) || this.closeButton != null && this.closeButton.hitTest(x, y)
				|| this.optionsPanel != null && this.optionsPanel.hitTest(x, y) || this.statusPanel != null && this.statusPanel.hitTest(x, y);
		boolean menuHit = !panelHit && this.menuOpen && this.menuPanel.hitTest(x, y);
		boolean anyHit = panelHit || menuHit;
		boolean leftHit = this.leftSoftKey.contains(x, y);
		boolean rightHit = this.rightSoftKey.contains(x, y);
		handled: {
			// A press that dismissed the overlay (touchTarget 6) has already done its work, so its
			// release is ignored.
			if(touchTarget != 6) {
				// Releasing outside everything while the menu is open closes the menu and its
				// panels instead of delivering a release.
				if(this.menuOpen && !anyHit && !leftHit && !rightHit) {
					this.resetPanels();
					this.clearSecondaryPanels();
					this.clearMenuPanels();
				} else {
					AppUtil target;
					if(panelHit && touchTarget == 20) {
						target = this.topPanel;
					} else if(panelHit && touchTarget == 19) {
						target = this.popupPanel;
					} else if(panelHit && touchTarget == 18) {
						target = this.exitButton;
					} else if(panelHit && touchTarget == 16) {
						target = this.aboutButton;
					} else if(panelHit && touchTarget == 15) {
						target = this.nextButton;
					} else if(panelHit && touchTarget == 14) {
						target = this.sidePanel;
					} else if(panelHit && touchTarget == 13) {
						target = this.startButton;
					} else if(panelHit && touchTarget == 3) {
						target = this.closeButton;
					} else if(panelHit && touchTarget == 17) {
						target = this.optionsPanel;
					} else if(panelHit && touchTarget == 7) {
						target = this.statusPanel;
					} else if(menuHit) {
						if(touchTarget != 2) {
							break handled;
						}

						target = this.menuPanel;
					} else {
						// A soft key fires its key code through handleKey only when both the press
						// and the release landed on that same key; dragging off and back on still
						// counts.
						if(leftHit) {
							if(touchTarget == 4) {
								this.handleKey(-6, 0);
							}

							break handled;
						}

						if(rightHit) {
							if(touchTarget == 5) {
								this.handleKey(-7, 0);
							}

							break handled;
						}

						if(touchTarget != 1 || this.page == null) {
							break handled;
						}

						target = this.page;
					}

					target.release(x, y);
				}
			}
		}

		// Pressed visuals and touchTarget are reset on every release, so a new gesture starts with
		// nothing selected.
		this.leftSoftKey.pressed = false;
		this.rightSoftKey.pressed = false;
		touchTarget = 0;
		if(!AppUtil.suppressRepaint) {
			this.repaint();
		}
	}

	public final void pointerDragged(int pointerX, int pointerY) {
		int x = this.rotateX(pointerX, pointerY);
		int y = this.rotateY(pointerX, pointerY);
		// Drags go to the element chosen at press time, wherever the pointer now is; the menu and
		// page get them only if their press code matches.
		handled: {
			AppUtil target;
			if(this.topPanel != null && touchTarget == 20) {
				target = this.topPanel;
			} else if(this.popupPanel != null && touchTarget == 19) {
				target = this.popupPanel;
			} else if(this.exitButton != null && touchTarget == 18) {
				target = this.exitButton;
			} else if(this.aboutButton != null && touchTarget == 16) {
				target = this.aboutButton;
			} else if(this.nextButton != null && touchTarget == 15) {
				target = this.nextButton;
			} else if(this.sidePanel != null && touchTarget == 14) {
				target = this.sidePanel;
			} else if(this.startButton != null && touchTarget == 13) {
				target = this.startButton;
			} else if(this.closeButton != null && touchTarget == 3) {
				target = this.closeButton;
			} else if(this.optionsPanel != null && touchTarget == 17) {
				target = this.optionsPanel;
			} else if(this.statusPanel != null && touchTarget == 7) {
				target = this.statusPanel;
			} else if(this.menuOpen) {
				if(touchTarget != 2) {
					break handled;
				}

				target = this.menuPanel;
			} else {
				if(this.page == null || touchTarget != 1) {
					break handled;
				}

				target = this.page;
			}

			target.drag(x, y);
		}

		// While a soft key is held, its pressed state follows whether the pointer is still inside
		// it, so the highlight drops when the finger slides off.
		if(touchTarget == 4) {
			this.leftSoftKey.pressed = this.leftSoftKey.contains(x, y);
		}

		if(touchTarget == 5) {
			this.rightSoftKey.pressed = this.rightSoftKey.contains(x, y);
		}

		if(!AppUtil.suppressRepaint) {
			this.repaint();
		}
	}

	/**
	 * Starts the repeating animation task at once with a 200 ms period, and only if none is
	 * running; timer must already exist. stopAnimTimer clears the field so a later call can start
	 * a new task.
	 */
	public final void startAnimTimer() {
		if(this.timerTask == null) {
			this.timerTask = new SoundPlayer(this, 0);
			this.timer.schedule(this.timerTask, 0L, 200L);
		}

	}

	public final void stopAnimTimer() {
		if(this.timerTask != null) {
			this.timerTask.cancel();
			this.timerTask = null;
		}

	}

	/**
	 * Cuts the shadow pieces out of one strip image, which must be at least 13 px wide and 4 px
	 * tall: three 4x4 corners at x 0, 4 and 8, and a 1x4 slice at x 12. The right-edge slice
	 * reuses that slice with transform 6 (Sprite.TRANS_ROT270), which turns it into 4x1. Nothing
	 * is loaded when alpha is unsupported.
	 */
	private void loadShadowImages() {
		if(AppUtil.alphaSupported) {
			Image image = AppUtil.loadImage("/sh.png");
			if(image != null) {
				this.shadowTopRight = Image.createImage(image, 0, 0, 4, 4, 0);
				this.shadowBottomLeft = Image.createImage(image, 4, 0, 4, 4, 0);
				this.shadowBottomRight = Image.createImage(image, 8, 0, 4, 4, 0);
				this.shadowBottom = Image.createImage(image, 12, 0, 1, 4, 0);
				this.shadowRight = Image.createImage(image, 12, 0, 1, 4, 6);
			}
		}

	}

	/**
	 * Draws the outer rectangle, a gradient fill, light and dark edge lines, and then the alpha
	 * shadows. The button paints itself last, on top. The frame reaches 3 px above the button and
	 * 1 px past its other edges.
	 */
	private void drawButtonFrame(Graphics g, AppUtil button, boolean bottomShadow) {
		if(g != null && button != null) {
			g.setColor(colors[3]);
			g.drawRect(button.x - 1, button.y - 3, button.width + 1, button.height + 4);
			fillGradientRect(g, button.x + 2, button.y - 1, button.width - 4, button.height + 2, colors[4], colors[5]);
			g.setColor(colors[6]);
			g.drawLine(button.x, button.y - 1, button.x, button.y + button.height);
			g.drawLine(button.x + button.width - 1, button.y - 1, button.x + button.width - 1, button.y + button.height);
			g.drawLine(button.x, button.y + button.height, button.x + button.width - 1, button.y + button.height);
			g.drawLine(button.x, button.y - 2, button.x + button.width - 1, button.y - 2);
			g.setColor(colors[5]);
			g.drawLine(button.x + 1, button.y - 1, button.x + 1, button.y + button.height);
			g.drawLine(button.x + button.width - 2, button.y - 1, button.x + button.width - 2, button.y + button.height);
			if(AppUtil.alphaSupported) {
				int shadowX = button.x + button.width + 1;
				if(this.shadowTopRight != null) {
					g.drawImage(this.shadowTopRight, shadowX, button.y - 3, 0);
				}

				int top = button.y + 1;
				int bottom = top + button.height + 1;
				if(this.shadowRight != null) {
					// The right shadow is built by drawing the 4x1 slice once per row, from
					// button.y+1 down to the row before the bottom shadow.
					for(int row = top; row < bottom; ++row) {
						g.drawImage(this.shadowRight, shadowX, row, 0);
					}
				}

				if(bottomShadow && this.shadowBottomRight != null && this.shadowBottom != null && this.shadowBottomLeft != null) {
					g.drawImage(this.shadowBottomRight, shadowX, bottom, 0);

					// The bottom shadow is drawn one pixel column at a time between the two corner
					// pieces.
					for(int column = button.x + 4; column < shadowX; ++column) {
						g.drawImage(this.shadowBottom, column, bottom, 0);
					}

					g.drawImage(this.shadowBottomLeft, button.x, bottom, 0);
				}
			}

			button.paintOn(g);
		}
	}

	private void paintSplash(Graphics g, Graphics spriteGraphics) {
		g.setColor(colors[31]);
		// The gradient covers only the current clip, with one extra row, so partial repaints stay
		// cheap.
		fillGradientRect(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() + 1, colors[31], colors[32]);
		String logoPath = "/om100.png";
		int centerX = this.getRotatedWidth() / 2;
		if(this.backgroundImage == null) {
			this.backgroundImage = AppUtil.loadImage(logoPath);
		}

		if(this.backgroundImage != null) {
			g.drawImage(this.backgroundImage, centerX, this.getRotatedHeight() / 2, 3);
		}

		g.setColor(colors[33]);
		// Proportional plain font (face 64, style 0); small (size 8) unless Browser2 is busy, then
		// medium (size 0).
		Font font = Font.getFont(64, 0, Browser2.busy?0:8);
		g.setFont(font);
		String text = AppUtil.getString(56);
		// The x position is taken before the dots are appended, so the text stays anchored on the
		// left and the dots grow to the right.
		int textX = centerX - stringWidth(font, text, true) / 2;
		if(!this.showStats) {
			for(int dot = 0; dot < loadingDots; ++dot) {
				text = new StringBuffer().append(text).append(".").toString();
			}

			short textHeight = lineHeight(font, true);
			g.drawString(text, textX, this.getRotatedHeight() - 20 + textHeight, 36);
		} else {
			// With stats shown, the loading line is replaced by a total-traffic line, received
			// plus sent with each part in brackets, and two centred lines above the footer.
			long received = Browser2.receivedBytes + AppUtil.extraBytes;
			long sent = Browser2.sentBytes + AppUtil.baseBytes;
			int statsX = 2;
			// In layout mode 0, screens exactly 208 or 320 px tall indent the stats line further;
			// every other height uses 2 px.
			if(AppUtil.layoutMode == 0) {
				if(this.getRotatedHeight() == 208) {
					statsX = 17;
				} else if(this.getRotatedHeight() == 320) {
					statsX = 22;
				}
			}

			g.setColor(~colors[31]);
			String stats = new StringBuffer()
					.append(AppUtil.formatBytes((int)(received + sent)))
					.append("(")
					.append(AppUtil.formatBytes((int)received))
					.append("/")
					.append(AppUtil.formatBytes((int)sent))
					.append(")")
					.toString();
			drawText(g, smallFont, stats, statsX, 0, 20, colors[31], false);
			short textHeight = lineHeight(smallFont, false);
			String line1 = AppUtil.getString(ColorPickerListener.base + 191);
			int line1X = centerX - stringWidth(smallFont, line1, false) / 2;
			drawText(g, smallFont, line1, line1X, this.getRotatedHeight() - this.footerHeight - 2 * textHeight, 20, colors[32], false);
			String line2 = AppUtil.getString(ColorPickerListener.base + 192);
			int line2X = centerX - stringWidth(smallFont, line2, false) / 2;
			drawText(g, smallFont, line2, line2X, this.getRotatedHeight() - (this.footerHeight + textHeight), 20, colors[32], false);
		}

		// The sprite paints onto the second Graphics, and only while splashFrame is non-zero.
		if(splashFrame != 0) {
			this.sprite.paint(spriteGraphics);
		}

	}

	// Covers the screen with a translucent color, drawn in 8-pixel high strips.
	private void fillTranslucentBar(Graphics g, int rgb, int alpha) {
		if(AppUtil.alphaSupported) {
			int[] pixels = new int[this.getRotatedWidth() * 8];
			// rgb must carry no alpha bits of its own, since they would be OR-ed into the alpha
			// byte; alpha is 0 to 255, e.g. 128 gives a half-transparent colour.
			int argb = rgb | alpha << 24;
			int length = pixels.length;

			for(int index = 0; index < length; ++index) {
				pixels[index] = argb;
			}

			// One strip is built and drawn repeatedly, which avoids allocating a full-screen pixel
			// array. When the height is not a multiple of 8, the last strip runs past the bottom
			// edge and is clipped.
			Image strip = Image.createRGBImage(pixels, this.getRotatedWidth(), 8, true);
			int height = this.getRotatedHeight();

			for(int row = 0; row < height; row += 8) {
				g.drawImage(strip, 0, row, 0);
			}
		}

	}

	/**
	 * True while anything still holds the UI: the freeze flag, an open menu, busy3, a busy page,
	 * or a form being edited. Requires page to be non-null.
	 */
	private boolean hasActiveUi() {
		if(!freeze1 && !this.menuOpen && !this.busy3 && !this.page.isBusy() && (this.page.form == null || !this.page.form.editing)) {
			return false;
		} else {
			return true;
		}
	}
}
