// kind: 0 dialog line, 1 map change, 2 map cell edit, 3 battle, 4 item gain
public class CommandSlot {
	int kind;
	String arg1;
	String arg2;
	String arg3;
	String arg4;
	/**
	 * pending is 1 while queued, 0 once dispatched or free.
	 */
	int pending;
}
