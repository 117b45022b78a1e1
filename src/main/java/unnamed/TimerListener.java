package unnamed;

/**
 * 收到任何封包時執行的回呼函式。
 */
public interface TimerListener {

	/**
	 * 收到任何封包時執行的回呼函式。
	 */
	public void onTick();

}
