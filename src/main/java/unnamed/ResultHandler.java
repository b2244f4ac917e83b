package unnamed;

import multime.MultiME;

/* Reacts to a request result: sends a command for it and repaints. */
public final class ResultHandler implements ResultListener
	{
		private final Location owner;

		static {
			MultiME.classLoaded("bb");
		}
		
		public ResultHandler(Location owner)
		{
			this.owner = owner;
		}
		
		public final void onEvent(Object r)
		{
			// Code of the command to send
			int currBut = 0;

			// Codes other than 0 to 2 send command 0 unless the code is -1, which sends nothing. A
			// repaint is requested in every case.
			switch (((RequestResult)r).code) {			
				case 0:
					currBut = 2;
					break;

				case 1:
					currBut = 3;
					break;

				case 2:
					currBut = 14;
					break;
			}
			
			// Dispatch the message!
			if (((RequestResult)r).code != -1) {
				CommandEvent message = new CommandEvent(currBut, owner);
				
				try {
					Transport.send(message);
				} catch (PacketException e) {
					PacketException.report(e);
				}
			}

			// Manually repaint:			
			refresh();
		}
		
		public final void refresh()
		{
			AppCanvas.requestRepaint();
		}
		
		public static void staticClinitSuperClone() {
			MultiME.classLoaded("bb");
		}
		
		public static void staticSuperCleaningRoutine() {
		}
	}
