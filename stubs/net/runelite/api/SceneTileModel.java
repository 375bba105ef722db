// Stand-in of RuneLite's API, which no reachable registry serves: only the members this project calls.
package net.runelite.api;

/** A shaped tile: the packed HSL colours of its triangles' three corners. */
public class SceneTileModel
{
	private final int[] triangleColorA;
	private final int[] triangleColorB;
	private final int[] triangleColorC;

	public SceneTileModel(int[] triangleColorA, int[] triangleColorB, int[] triangleColorC)
	{
		this.triangleColorA = triangleColorA;
		this.triangleColorB = triangleColorB;
		this.triangleColorC = triangleColorC;
	}

	public int[] getTriangleColorA()
	{
		return triangleColorA;
	}

	public int[] getTriangleColorB()
	{
		return triangleColorB;
	}

	public int[] getTriangleColorC()
	{
		return triangleColorC;
	}
}
