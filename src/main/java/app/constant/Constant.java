package app.constant;

public class Constant {

	/** The station's stream address; a run or a test may point it at another server. */
	public static String STATION_URL = "http://radio.example.com:8000/stream";

	/** What is playing now: "NA" means no artist, "yy" no image. */
	public static String ARTIST = "NA";
	public static String ALBUM = "";
	public static String IMAGE = "yy";
}
