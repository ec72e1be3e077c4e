/**
 * Key names for stored records, and byte values for off and on flags.
 */
public class RecordKeys
{
	public static final String SCORE_KEY = "SCORE";
	public static final String SOUND_KEY = "SOUND";
	public static final String RECORD_KEY = "GAMERECORD";
	
	public static final byte FLAG_OFF = 0;
	public static final byte FLAG_ON = 1;
}
