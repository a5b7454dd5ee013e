import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Shows the state of a program stopped inside DOUBLE, as a debugger would: java Example FILE.asm
 */
public class Example {
	public static void main(String[] args) throws Exception {
		AssemblyFile file = new AssemblyFile(Files.readAllLines(Path.of(args[0])));
		DataState state = new DataState(new Data(file));
		state.reset(100, 10);
		state.setRegister("R0", 5, 0);
		state.setRegister("R1", 10, 6);
		state.setMem(0, 3, null); // 3 cells used
		state.setMem(1, 945311, null);
		state.setMem(2, 5, 0);
		state.setStack(0, 5, 1, "red");
		state.setStack(1, 3, null, null);
		state.setStack(2, 0, null, null);
		state.setSp(3);
		state.fp = 3;
		state.callStack.push(2); // the CALL
		DataState snapshot = new DataState(state);
		System.out.println(snapshot.buildStackString());
		System.out.println(snapshot.buildMemoryAndCallStackString());
	}
}
