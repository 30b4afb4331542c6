/*
 * Daemon thread that prints a dot every half second until interrupted.
 */
package solberel.kernel;

class Dots extends Thread
{
	public Dots() { setDaemon(true); }
	public void run()
	{
		try {
			while (true) {
				System.out.print(".");
				System.out.flush();
				Thread.sleep(500);
			}
		} catch (Exception ex) {
			// stop printing quietly
		}
	}

}
