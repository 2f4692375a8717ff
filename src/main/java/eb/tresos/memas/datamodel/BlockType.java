package eb.tresos.memas.datamodel;

/**
 * The memory module that holds a block: Ea for EEPROM, Fee for flash.
 */
public enum BlockType {
	EA_BLOCK, FEE_BLOCK
}
