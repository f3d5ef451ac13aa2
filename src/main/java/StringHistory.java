public class StringHistory
{

    static int screenWidth = 320;
    static int screenHeight = 240;
    static short order[];
    static String msgs[];
    static boolean bold = false;
    static int maxMsg = 0;
    static int count = 0;
    static int pendingMsgCount = 0;
    static int delayedLines = 0;
    // set while a link is being set up (GameScreen.runLinkHandshake), cleared when it is up or released
    static boolean ready = false;

    /**
     * Stores a copy of s in a ring of maxMsg slots; once count reaches maxMsg the oldest slot is
     * overwritten. maxMsg must be nonzero there.
     */
    static void push(String s)
    {
        int size = maxMsg;
        if (count >= maxMsg)
        {
            // Buffer is full: rotate the display order and overwrite the oldest slot
            for (int i = 0; i < size; i++)
            {
                order[i] = (short)((order[i] + 1) % size);
            }

            msgs[count % size] = s;
        } else
        {
            msgs[count] = s;
        }
        count++;
    }

    static void reset()
    {
        msgs = null;
        order = null;
    }

    /**
     * Clears all messages and resets order to identity; must run before push.
     */
    static void setCapacity(int size)
    {
        reset();
        maxMsg = size;
        count = 0;
        msgs = new String[maxMsg];
        order = new short[maxMsg];
        for (int i = 0; i < maxMsg; i++)
        {
            msgs[i] = "";
            order[i] = (short)i;
        }

    }

}
