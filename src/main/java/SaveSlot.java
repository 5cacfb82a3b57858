/**
 * Holds a score and a copy of a name's first eight bytes.
 */
public class SaveSlot {
	public byte[] name = new byte[8];
	public long score;

	public SaveSlot(GameCanvas canvas, byte[] name, long score) {
		System.arraycopy(name, 0, this.name, 0, this.name.length);
		this.score = score;
	}
}
