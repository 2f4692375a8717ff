package eb.tresos.memas.errorhandling;

import dreisoft.tresos.guidedconfig.api.memento.Memento;
import dreisoft.tresos.lib2.api.log.APIOperationStatus;

import eb.tresos.memas.datamodel.BlockConfiguration;
import eb.tresos.memas.datamodel.BlockType;
import eb.tresos.memas.datamodel.DataModelHelpers;

import java.util.List;
import java.util.Objects;

/**
 * Validates the block numbers of block configurations.
 */
public final class MemAsValidator {

	/**
	 * 0 and 0xFFFF are reserved.
	 */
	private static final long MAX_BLOCK_NUMBER = 65534;

	private MemAsValidator() {
		// implemented to hide the default public constructor
	}

	/**
	 * Checks that the block number lies in 1..65534, that its base (number >> nvmDataSelectionBits) is at least 1,
	 * and that its low nvmDataSelectionBits bits equal dataSetIndex.
	 *
	 * @param configuration is the block configuration whose number is checked.
	 * @param nvmDataSelectionBits is the number of data selection bits.
	 * @param dataSetIndex is the index of the copy, 0 for a start configuration.
	 * @return OK, or an error naming the number.
	 */
	public static APIOperationStatus validateBlockConfigurationBlockNumber(BlockConfiguration configuration,
			long nvmDataSelectionBits, long dataSetIndex) {
		long blockNumber = configuration.getBlockConfigurationBlockNumber();
		if (blockNumber < 1 || blockNumber > MAX_BLOCK_NUMBER) {
			return new APIOperationStatus("Block number " + blockNumber + " is outside 1.." + MAX_BLOCK_NUMBER);
		}
		if ((blockNumber >> nvmDataSelectionBits) < 1) {
			return new APIOperationStatus("Block number " + blockNumber + " has a block base number below 1");
		}
		if ((blockNumber & ((1L << nvmDataSelectionBits) - 1)) != dataSetIndex) {
			return new APIOperationStatus(
					"Block number " + blockNumber + " does not have the data set index " + dataSetIndex);
		}
		return APIOperationStatus.OK;
	}

	/**
	 * Checks that no other block configuration of the same type holds the block number.
	 *
	 * @param blockNumber is the block number to check.
	 * @param memento is the memento whose block configurations are searched.
	 * @param name is the name of the block configuration that holds the number.
	 * @return OK, or an error naming the number and the configuration that holds it.
	 */
	public static APIOperationStatus validateBlockConfigurationBlockNumberIsUnique(long blockNumber, Memento memento,
			String name) {
		List<BlockConfiguration> blockConfigurations = DataModelHelpers.getAllBlockConfigurations(memento);
		BlockType blockType = null;
		for (BlockConfiguration blockConfiguration : blockConfigurations) {
			if (Objects.equals(name, blockConfiguration.getName())) {
				blockType = blockConfiguration.getBlockConfigurationType();
			}
		}
		for (BlockConfiguration blockConfiguration : blockConfigurations) {
			if (blockConfiguration.getBlockConfigurationBlockNumber() == blockNumber
					&& blockConfiguration.getBlockConfigurationType() == blockType
					&& !Objects.equals(name, blockConfiguration.getName())) {
				return new APIOperationStatus("Block number " + blockNumber + " is already held by "
						+ blockConfiguration.getName());
			}
		}
		return APIOperationStatus.OK;
	}
}
