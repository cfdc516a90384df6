package ext;

/**
 * A shader program of a renderer: its GLSL sources and, once created, its GL handle (0 before).
 */
public final class Program {
	public final String rendererName;
	public final String name;
	public final String fragmentShader;
	public final String vertexShader;
	public int program;

	public Program(String rendererName, String name, String fragmentShader, String vertexShader) {
		this.rendererName = rendererName;
		this.name = name;
		this.fragmentShader = fragmentShader;
		this.vertexShader = vertexShader;
	}
}
