import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays a music resource in a loop through MMAPI. A phone without audio only prints the failure
 * and the game goes on.
 */
public class SoundPlayer
{
       Player player;

       /** Starts /music{id}.mid from its beginning, looping. */
       public void play(byte id)
       {
               stop(id);
               try
               {
                       player = Manager.createPlayer(getClass().getResourceAsStream("/music" + id + ".mid"), "audio/midi");
                       player.setLoopCount(-1);
                       player.start();
               }
               catch (Exception e)
               {
                       e.printStackTrace();
               }
       }

       public void stop(byte id)
       {
               if (player != null)
               {
                       player.close();
                       player = null;
               }
       }
}
