/*
 * Plays map 0 with enemies and traps removed and drives the offer dialogs by key presses, checking
 * the cursor, pausing and what each paid offer does. A test that needs a send to go through calls
 * acceptMessages, which registers an anonymous ConnectorAdapter for the sms scheme with
 * MicroEmulator's ImplFactory. Its MessageConnection builds plain TextMessages and keeps whatever
 * is sent in the sent field for the assertions, and tearDown unregisters the adapter so the next
 * test starts without it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * The premium SMS offers on keys 7, 9 and #. Only this test's own "sms" connection, registered
 * with the emulator, accepts a message; the emulator's own sends nothing.
 */
public class SmsTest
{
    GameContext context;
    GameScreen game;
    /**
     * Set only while acceptMessages is in force, so tearDown knows whether there is an adapter to
     * unregister.
     */
    ConnectorAdapter accepting;
    /**
     * The last message passed to send; it stays null unless a send reaches the adapter.
     */
    TextMessage sent;

    @Before
    public void setUp() throws Exception
    {
        context = GameTestSupport.fresh();
        game = GameTestSupport.play(0);
        // With no enemies or traps, health changes only through the offers.
        game.enemies = new Sprite[0];
        game.traps.removeAllElements();
    }

    @After
    public void tearDown()
    {
        if (accepting != null)
        {
            ImplFactory.unregistedGCF("sms", accepting);
        }
    }

    void acceptMessages()
    {
        accepting = new ConnectorAdapter()
        {
            // Every open on the sms scheme gets a new connection, whatever name, mode or timeout
            // flag is passed.
            public Connection open(String name, int mode, boolean timeouts)
            {
                return new MessageConnection()
                {
                    public Message newMessage(String type)
                    {
                        // The one-argument form leaves the address null.
                        return newMessage(type, null);
                    }

                    public Message newMessage(String type, final String address)
                    {
                        return new TextMessage()
                        {
                            // Starts with the address given to newMessage; setAddress can replace
                            // it before sending.
                            String to = address;
                            String text;

                            public String getAddress()
                            {
                                return to;
                            }

                            public void setAddress(String to)
                            {
                                this.to = to;
                            }

                            public Date getTimestamp()
                            {
                                return null;
                            }

                            public String getPayloadText()
                            {
                                return text;
                            }

                            public void setPayloadText(String text)
                            {
                                this.text = text;
                            }
                        };
                    }

                    public int numberOfSegments(Message message)
                    {
                        // Every message counts as one segment.
                        return 1;
                    }

                    public Message receive()
                    {
                        // Nothing is ever received.
                        return null;
                    }

                    public void send(Message message)
                    {
                        // Keeps the message for the assertions; nothing goes out.
                        sent = (TextMessage) message;
                    }

                    public void setMessageListener(MessageListener listener)
                    {
                    }

                    public void close()
                    {
                    }
                };
            }
        };
        ImplFactory.registerGCF("sms", accepting);
    }

    /** Opens the offer on key and confirms it. */
    void buy(int key)
    {
        GameTestSupport.press(key);
        GameTestSupport.press(-5);
    }

    @Test
    public void offersOpenADialogThatPausesAndItsCursorStopsAtBothEnds()
    {
        // Keys 55, 57 and 35 are MIDP's KEY_NUM7, KEY_NUM9 and KEY_POUND; each opens the dialog
        // with smsOption 7, 9 or 10 and pauses play.
        int[] keys = {55, 57, 35};
        int[] options = {7, 9, 10};
        for (int i = 0; i < keys.length; i++)
        {
            GameTestSupport.press(keys[i]);
            assertTrue(game.smsDialogShown);
            assertTrue(game.paused);
            assertEquals(options[i], game.smsOption);
            // Moving up from 0 stays at 0 and two moves down stop at 1, so the cursor has two
            // positions.
            GameTestSupport.press(-1);
            assertEquals(0, game.smsCursor);
            GameTestSupport.press(-2);
            GameTestSupport.press(-2);
            assertEquals(1, game.smsCursor);
            // Key -6 dismisses the offer without buying: health set to 20 is untouched and play
            // resumes.
            game.health = 20;
            GameTestSupport.press(-6);
            assertFalse(game.smsDialogShown);
            assertFalse(game.paused);
            assertEquals(20, game.health);
            // The cursor was left at 1, so it is put back to 0 before the next offer opens.
            game.smsCursor = 0;
        }
        // Once unpaused, 50 frames move hintIndex on by one, wrapping after three hints.
        int hint = game.hintIndex;
        GameTestSupport.frames(50);
        assertEquals((hint + 1) % 3, game.hintIndex);
    }

    @Test
    public void withoutAPaidSendNoOfferTakesEffectAndPlayGoesOn()
    {
        game.health = 20;
        // Without the adapter, confirming changes nothing: health stays 20, the phase stays
        // PHASE_PLAYING and godMode stays off.
        buy(55);
        assertEquals(20, game.health);
        buy(57);
        assertEquals(game.PHASE_PLAYING, game.gamePhase);
        buy(35);
        assertFalse(game.godMode);
        // The dialog also leaves the game unpaused, so frameCounter rises by exactly one per
        // frame.
        assertFalse(game.paused);
        int frames = game.frameCounter;
        GameTestSupport.frames(3);
        assertEquals(frames + 3, game.frameCounter);
    }

    @Test
    public void aSentHealthMessageFillsHealth()
    {
        acceptMessages();
        game.health = 10;
        buy(55);
        // Health is filled from 10 to the maximum of 40, and the message goes to the literal
        // address with the health code as its text.
        assertEquals(40, game.health);
        assertEquals("sms://5550100", sent.getAddress());
        assertEquals("SERVICE_CODE_HEALTH", sent.getPayloadText());
    }

    @Test
    public void aSentSkipMessageClearsTheLevelAndAfterMapEightLeadsToTheCredits()
    {
        acceptMessages();
        // The skip offer clears map 0 at once: PHASE_CLEARED and level 1.
        buy(57);
        assertEquals("SERVICE_CODE_SKIP", sent.getPayloadText());
        assertEquals(game.PHASE_CLEARED, game.gamePhase);
        assertEquals(1, game.level);

        // On map eight (index 7) the same offer leads on the next frame to context state 8, as
        // taking the last coin there does in PlayTest.
        game = GameTestSupport.play(7);
        buy(57);
        context.nextFrame();
        assertEquals(8, context.state);
    }

    @Test
    public void aSentInvincibleMessageHoldsHealthAtForty()
    {
        acceptMessages();
        // After the invincible offer, an enemy on the player's spot for 100 frames costs no health
        // and the game stays in play.
        buy(35);
        assertEquals("SERVICE_CODE_INVINCIBLE", sent.getPayloadText());
        Sprite enemy = new Sprite(game, game.enemy0Images, game.enemy0Frames, (byte) 0, 0, 99,
                false, game.player.x, game.player.y);
        enemy.state = 0;
        game.enemies = new Sprite[] {enemy};
        GameTestSupport.frames(100);
        assertEquals(40, game.health);
        assertEquals(game.PHASE_PLAYING, game.gamePhase);
    }
}
