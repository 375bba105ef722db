// Stand-in of RuneLite's GPU plugin, which no reachable registry serves: it draws no scene of its own.
package net.runelite.client.plugins.gpu;

import java.nio.FloatBuffer;
import net.runelite.api.Client;
import net.runelite.api.Scene;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.hooks.DrawCallbacks;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL33C.*;
import static org.lwjgl.system.MemoryUtil.NULL;

/**
 * Owns a hidden 512x512 window with a GL 3.3 core context, and in preSceneDraw binds its scene program,
 * whose worldProj maps scene-local coordinates (x, height, y) to a top-down view centred on the
 * player, one pixel a tile, higher ground nearer (greater depth).
 */
public class GpuPlugin implements DrawCallbacks
{
	public static final int SIZE = 512;
	private static final String VERTEX_SHADER = "#version 330 core\n"
		+ "layout(location=0) in vec3 position;\n"
		+ "uniform mat4 worldProj;\n"
		+ "void main(){ gl_Position=worldProj*vec4(position,1.0); }\n";
	private static final String FRAGMENT_SHADER = "#version 330 core\n"
		+ "out vec4 color;\n"
		+ "void main(){ color=vec4(1.0); }\n";

	private final Client client;
	private final FloatBuffer worldProj = BufferUtils.createFloatBuffer(16);
	private long window;
	private int program;
	private int worldProjLocation;

	public GpuPlugin(Client client)
	{
		this.client = client;
	}

	/** Opens the window and makes its context current on the calling thread, which draws every frame. */
	public void startUp()
	{
		if (!glfwInit())
		{
			throw new IllegalStateException("GLFW could not start");
		}
		glfwDefaultWindowHints();
		glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
		glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
		glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
		glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
		window = glfwCreateWindow(SIZE, SIZE, "RuneLite GPU", NULL, NULL);
		if (window == NULL)
		{
			throw new IllegalStateException("No GL 3.3 core context");
		}
		glfwMakeContextCurrent(window);
		GL.createCapabilities();
		program = glCreateProgram();
		for (int type : new int[]{GL_VERTEX_SHADER, GL_FRAGMENT_SHADER})
		{
			int shader = glCreateShader(type);
			glShaderSource(shader, type == GL_VERTEX_SHADER ? VERTEX_SHADER : FRAGMENT_SHADER);
			glCompileShader(shader);
			glAttachShader(program, shader);
			glDeleteShader(shader);
		}
		glLinkProgram(program);
		if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE)
		{
			throw new IllegalStateException("Scene program: " + glGetProgramInfoLog(program));
		}
		worldProjLocation = glGetUniformLocation(program, "worldProj");
	}

	public void shutDown()
	{
		glDeleteProgram(program);
		GL.setCapabilities(null);
		glfwDestroyWindow(window);
		glfwTerminate();
	}

	@Override
	public void preSceneDraw(Scene scene)
	{
		// Centred on the south-west corner of the player's tile, so that each tile covers one whole pixel.
		LocalPoint player = client.getLocalPlayer().getLocalLocation();
		float scale = 2f / (SIZE * 128);
		float centreX = player.getX() - 64;
		float centreY = player.getY() - 64;
		worldProj.clear();
		worldProj.put(new float[]{
			scale, 0, 0, 0,
			0, 0, -1f / 4096, 0,
			0, scale, 0, 0,
			-centreX * scale, -centreY * scale, 0, 1}).flip();
		glUseProgram(program);
		glUniformMatrix4fv(worldProjLocation, false, worldProj);
	}
}
