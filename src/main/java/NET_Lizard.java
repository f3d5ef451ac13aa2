/*
 * Runs the application as a MIDlet. The constructor loads shared resources and creates one
 * GameScreen, and the lifecycle methods track a state value (0 not started or destroyed, 1
 * started, 2 paused). startApp sends the game to its main menu only when state is 0, so resuming
 * after pauseApp continues where it left off. shutdown lets game code end the application through
 * the static instance.
 */
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; the static midlet field keeps the running instance so the static
 * shutdown() can reach it.
 */
public final class NET_Lizard extends MIDlet
{

    static NET_Lizard midlet;
    static int state = 0;
    static GameScreen game;
    static boolean running = true;
    
    public NET_Lizard()
    {
midlet = this;
        // Resources and the game are created only when absent, so a second construction reuses the
        // existing ones.
        if (AppResources.bundle == null) {
            AppResources.load();
        }
        if (game == null) {
            game = new GameScreen();
        }
    }

    public void destroyApp(boolean flag)
    {
 // Each stop step has its own try, so a failure such as game being null does not skip the rest;
 // the whole block is skipped once shutdown has cleared running.
 if (running)
        {
            try
            {
                game.running = false;
            }
            catch (Exception _ex) { }
            try
            {
                game.mainMenu.active = false;
            }
            catch (Exception _ex) { }
            try
            {
                SoundPlayer.reset();
            }
            catch (Exception _ex) { }
            try
            {
                if (GameScreen.link != null && GameScreen.link.workerActive)
                {
                    game.releaseSession();
                }
            }
            catch (Exception _ex) { }
        }
                // Runs whether or not running was set; clearing the game and returning state to 0
                // afterwards makes a later startApp begin from the main menu.
                AppResources.release();
        try
        {
            game.gameThread = null;
        }
        catch (Exception _ex) { }
                game = null;
                state = 0;
        notifyDestroyed();
    }

    public void pauseApp()
    {
        state = 2;
        notifyPaused();
    }

    public static void shutdown()
    {
        // Clearing running first makes destroyApp skip its stop steps and only release resources
        // and the game.
        running = false;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet = null;
    }

    public void startApp()
    {
        if (state == 0)
        {
            GameScreen.inMainMenu = true;
            game.activate();
        }
        state = 1;
        running = true;
    }
}
