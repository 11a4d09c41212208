/*
 * Compiles three batch shaders in the static initializer, each from the shared vertex source and
 * FRAGMENT_HEAD followed by a body that closes main(). The head computes c as vertex color times
 * texel, and each body writes gl_FragColor from c with its alpha unchanged.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * Batch shaders for button states: grayscale (disabled), darken (pressed) and lighten (hovered).
 * They are first read inside draw(), on the render thread after App.create(), so the static
 * initializer compiles them once the GL context exists.
 */
public class Shader {

	/**
	 * Alpha is scaled by 255/254 because a batch's packed color carries alpha of at most 254/255,
	 * so full opacity reaches the fragment shader as 1.0.
	 */
	private static final String VERTEX = "attribute vec4 " + ShaderProgram.POSITION_ATTRIBUTE + ";\n"
			+ "attribute vec4 " + ShaderProgram.COLOR_ATTRIBUTE + ";\n"
			+ "attribute vec2 " + ShaderProgram.TEXCOORD_ATTRIBUTE + "0;\n"
			+ "uniform mat4 u_projTrans;\n"
			+ "varying vec4 v_color;\n"
			+ "varying vec2 v_texCoords;\n"
			+ "void main() {\n"
			+ "  v_color = " + ShaderProgram.COLOR_ATTRIBUTE + ";\n"
			+ "  v_color.a = v_color.a * (255.0/254.0);\n"
			+ "  v_texCoords = " + ShaderProgram.TEXCOORD_ATTRIBUTE + "0;\n"
			+ "  gl_Position = u_projTrans * " + ShaderProgram.POSITION_ATTRIBUTE + ";\n"
			+ "}\n";

	private static final String FRAGMENT_HEAD = "#ifdef GL_ES\n"
			+ "precision mediump float;\n"
			+ "#endif\n"
			+ "varying vec4 v_color;\n"
			+ "varying vec2 v_texCoords;\n"
			+ "uniform sampler2D u_texture;\n"
			+ "void main() {\n"
			+ "  vec4 c = v_color * texture2D(u_texture, v_texCoords);\n";

	/**
	 * Rec. 601 luminance weights: pure red becomes gray 0.299.
	 */
	public static ShaderProgram grayscale = create(
			"  float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
			+ "  gl_FragColor = vec4(l, l, l, c.a);\n");

	/**
	 * Each channel times 0.7, so 1.0 becomes 0.7.
	 */
	public static ShaderProgram darken = create(
			"  gl_FragColor = vec4(c.rgb * 0.7, c.a);\n");

	/**
	 * Each channel moves 30% of the way to white, so 0.5 becomes 0.65.
	 */
	public static ShaderProgram lighten = create(
			"  gl_FragColor = vec4(c.rgb + (1.0 - c.rgb) * 0.3, c.a);\n");

	private static ShaderProgram create(String fragmentBody) {
		ShaderProgram shader = new ShaderProgram(VERTEX, FRAGMENT_HEAD + fragmentBody + "}\n");
		// A failed compile throws with the GL log, which stops Shader's class initialization.
		if (!shader.isCompiled()) throw new GdxRuntimeException("Error compiling shader: " + shader.getLog());
		return shader;
	}
}
