/*
 * Holds one int id; the stream constructor reads exactly the four bytes that write emits.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Achievement {
	public int id;

	public Achievement(DataInputStream dis) throws IOException {
		id = dis.readInt();
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(id);
	}
}
