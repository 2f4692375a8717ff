/*
 * Exercises MemAsValidator's block number checks on block configurations attached under the
 * example storage tree's block configuration table. Helpers build a named, typed configuration and
 * query the range check; the tests compare lists of isOk results.
 */
package eb.tresos.memas.errorhandling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dreisoft.tresos.guidedconfig.api.memento.Memento;

import eb.tresos.memas.datamodel.BlockConfiguration;
import eb.tresos.memas.datamodel.BlockType;
import eb.tresos.memas.example.ConfiguratorExample;
import eb.tresos.memas.memento.DataObjectMemento;

import java.util.List;

import org.junit.jupiter.api.Test;

class MemAsValidatorTest {

	/**
	 * JUnit Jupiter's default lifecycle gives each test a fresh instance, so tables never share
	 * configurations across tests.
	 */
	private final Memento rootMemento = new ConfiguratorExample().rootMemento;

	private BlockConfiguration configuration(String name, BlockType type, long blockNumber) {
		// Each call attaches a new child to the table memento.
		BlockConfiguration configuration = (BlockConfiguration) ((DataObjectMemento) rootMemento
				.getMemento("MEMENTO_BLOCK_CONFIGURATION_TABLE").setMemento()).getDataObject();
		configuration.setName(name, null);
		configuration.setBlockConfigurationType(type, null);
		configuration.setBlockConfigurationBlockNumber(blockNumber, null);
		return configuration;
	}

	private boolean isValid(long blockNumber, long nvmDataSelectionBits, long dataSetIndex) {
		return MemAsValidator.validateBlockConfigurationBlockNumber(
				configuration("C" + blockNumber, BlockType.FEE_BLOCK, blockNumber), nvmDataSelectionBits, dataSetIndex)
				.isOk();
	}

	@Test
	void blockNumberLiesInRangeWithBaseAndDataSetIndex() {
		// With no selection bits, 1 and 65534 pass, 0 and 65535 fail.
		assertEquals(List.of(false, true, true, false), List.of(isValid(0, 0, 0), isValid(1, 0, 0),
				isValid(65534, 0, 0), isValid(65535, 0, 0)));
		// 3 with 2 selection bits has base 0
		assertEquals(List.of(false, true), List.of(isValid(3, 2, 3), isValid(4, 2, 0)));
		// With two selection bits, 5 passes only with data set index 1, its low two bits.
		assertEquals(List.of(false, true), List.of(isValid(5, 2, 0), isValid(5, 2, 1)));
		assertTrue(MemAsValidator.validateBlockConfigurationBlockNumber(configuration("A", BlockType.EA_BLOCK, 70000),
				2, 0).getMessage().contains("70000"));
	}

	@Test
	void blockNumberIsUniqueWithinItsType() {
		configuration("A", BlockType.EA_BLOCK, 4);
		configuration("B", BlockType.EA_BLOCK, 4);
		configuration("C", BlockType.FEE_BLOCK, 8);

		// A clashes with B on 4. Number 8 is free for A, whose EA type differs from C's FEE type.
		// C passes with its own 8.
		assertEquals(List.of(false, true, true), List.of(
				MemAsValidator.validateBlockConfigurationBlockNumberIsUnique(4, rootMemento, "A").isOk(),
				MemAsValidator.validateBlockConfigurationBlockNumberIsUnique(8, rootMemento, "A").isOk(),
				MemAsValidator.validateBlockConfigurationBlockNumberIsUnique(8, rootMemento, "C").isOk()));
	}
}
