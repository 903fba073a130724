package dalretra;

/**
 * Receiver for raw data read from the device stream.
 *
 */
public interface ECGDao {

	/**
	 * Use this to get data from outside.
	 * @param bytes the data that was read from the input stream.
	 * @param length the number of bytes read.
	 */
	void SetECGData(byte[] bytes,int length);
}
