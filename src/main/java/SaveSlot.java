public class SaveSlot {
	public byte[] code = new byte[8];
	public long score;

	public SaveSlot(GameCanvas canvas, byte[] code, long score) {
		System.arraycopy(code, 0, this.code, 0, this.code.length);
		this.score = score;
	}
}
