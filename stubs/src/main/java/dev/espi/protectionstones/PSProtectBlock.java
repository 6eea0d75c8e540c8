// Stand-in for the ProtectionStones type dev.espi.protectionstones.PSProtectBlock: the options of one kind of protection block.
package dev.espi.protectionstones;

public class PSProtectBlock {
	/** The block, as ProtectionStones writes it: a material name, or PLAYER_HEAD:owner / PLAYER_HEAD:texture. */
	public String type;

	public PSProtectBlock(String type) {
		this.type = type;
	}
}
