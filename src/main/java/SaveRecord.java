/*
 * Holds one saved entry: id, kind, position, speed, done flag and time.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class SaveRecord {
	public static short pairCount;
	public static short[][] pairs;
	public int id;
	public short kind;
	public short posX;
	public short posY;
	public short speed;
	public boolean done;
	public int time;

	public SaveRecord(int id, int posX, int posY, int speed) {
		this.id = id;
		// Casts keep only the low 16 bits, so 70000 is stored as 4464.
		this.posX = (short) posX;
		this.posY = (short) posY;
		this.speed = (short) speed;
	}

	/**
	 * Reads an int, four shorts, a boolean and an int (17 bytes), so the data must be written in
	 * this order.
	 */
	public SaveRecord(DataInputStream dis) throws IOException {
		id = dis.readInt();
		kind = dis.readShort();
		posX = dis.readShort();
		posY = dis.readShort();
		speed = dis.readShort();
		done = dis.readBoolean();
		time = dis.readInt();
	}
}
