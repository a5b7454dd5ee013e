/**
 * Holds the loaded assembly file.
 */
public class Data {
	private final AssemblyFile file;
	
	public Data(AssemblyFile file) {
		this.file = file;
	}
	
	public AssemblyFile getFile() {
		return file;
	}
}
