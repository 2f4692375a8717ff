/*
 * Drives MemoryModuleConfigurator through the example host and checks both the storage table and
 * the numbers written back into descriptors. The helpers read storage in table order through
 * getAllBlockConfigurations. The names, types and block numbers in storage() are the main result
 * compared. Several tests run configure() twice and edit storage or descriptors in between, to
 * check what a later run keeps, moves, renames, reuses or deletes.
 */
package eb.tresos.memas.configurator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import dreisoft.tresos.guidedconfig.api.gui.databinding.MementoOperationHandler;

import eb.tresos.memas.datamodel.BlockConfiguration;
import eb.tresos.memas.datamodel.BlockDescriptor;
import eb.tresos.memas.datamodel.BlockType;
import eb.tresos.memas.datamodel.DataModelHelpers;
import eb.tresos.memas.example.ConfiguratorExample;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs MemoryModuleConfigurator as the host joins it, on the example's model and storage.
 */
class MemoryModuleConfiguratorTest {

	/**
	 * JUnit Jupiter makes a new instance for each test method by default, so every test starts
	 * with empty storage and fresh descriptors.
	 */
	private final ConfiguratorExample host = new ConfiguratorExample();
	private final MementoOperationHandler moh = host.moh;
	private final BlockDescriptor nativeEa = host.descriptor("N", BlockType.EA_BLOCK, "NVM_BLOCK_NATIVE", 10);
	private final BlockDescriptor redundantFee = host.descriptor("R", BlockType.FEE_BLOCK, "NVM_BLOCK_REDUNDANT", 16);
	private final BlockDescriptor datasetFee = host.descriptor("D", BlockType.FEE_BLOCK, "NVM_BLOCK_DATASET", 8);

	private List<BlockConfiguration> configurations() {
		return DataModelHelpers.getAllBlockConfigurations(host.rootMemento);
	}

	private BlockConfiguration configuration(String name) {
		// orElseThrow fails the test when no stored configuration has that name.
		return configurations().stream().filter(c -> name.equals(c.getName())).findFirst().orElseThrow();
	}

	/**
	 * @return "name type number" of each configuration in storage.
	 */
	private List<String> storage() {
		return configurations().stream().map(c -> c.getName() + " " + c.getBlockConfigurationType() + " "
				+ c.getBlockConfigurationBlockNumber()).collect(Collectors.toList());
	}

	/**
	 * @return "identifier base blocks romBlocks deviceId" of the descriptor.
	 */
	private static String numbers(BlockDescriptor d) {
		return d.getNvRamBlockIdentifier() + " " + d.getBlockBaseNumber() + " " + d.getNvmNvBlockNum() + " "
				+ d.getRomBlockNum() + " " + d.getNvRAMDeviceId();
	}

	private void configureAll() {
		host.configure(List.of(nativeEa, redundantFee, datasetFee), moh);
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void newDescriptorsGetNewConfigurations(boolean withHandler) {
		nativeEa.setBlockUseCRC(true, moh);
		nativeEa.setNvmBlockCRCType("NVM_CRC16", moh);
		nativeEa.setCheckStaticBlockId(true, moh);
		nativeEa.setNvmBlockPriority(0, moh);
		redundantFee.setBlockUseCRC(true, moh);
		redundantFee.setNvmBlockCRCType("NVM_CRC32", moh);
		redundantFee.setRomBlockDataAddress("R_Default", moh);
		datasetFee.setBlockUseCRC(true, moh);
		datasetFee.setNvmBlockCRCType("NVM_CRC8", moh);
		datasetFee.setNvmNvBlockNum(3, moh);

		// A null handler must give the same result as a real one.
		host.configure(List.of(nativeEa, redundantFee, datasetFee), withHandler ? moh : null);

		// Names join the type prefix and the descriptor name, with "_Red" for the redundant copy
		// and "_0" to "_2" for the dataset copies. With 2 bits, R at base 1 gets 4 and 5 and D at
		// base 2 gets 8, 9 and 10. N may also take 4 because it is an Ea block.
		assertEquals(List.of("Ea_N EA_BLOCK 4 14 true 10000 /Ea/Ea /Eep/Eep/EepGeneral N",
				"Fee_R FEE_BLOCK 4 20 false 10000 /Fee/Fee /Fls/Fls/FlsGeneral R",
				"Fee_R_Red FEE_BLOCK 5 20 false 10000 /Fee/Fee /Fls/Fls/FlsGeneral R",
				"Fee_D_0 FEE_BLOCK 8 9 false 10000 /Fee/Fee /Fls/Fls/FlsGeneral D",
				"Fee_D_1 FEE_BLOCK 9 9 false 10000 /Fee/Fee /Fls/Fls/FlsGeneral D",
				"Fee_D_2 FEE_BLOCK 10 9 false 10000 /Fee/Fee /Fls/Fls/FlsGeneral D"),
				configurations().stream().map(c -> c.getName() + " " + c.getBlockConfigurationType() + " "
						+ c.getBlockConfigurationBlockNumber() + " " + c.getBlockConfigurationBlockSize() + " "
						+ c.isBlockConfigurationImmediateData() + " " + c.getBlockConfigurationNoOfWriteCycles() + " "
						+ c.getLocation() + " " + c.getDeviceIndexPath() + " " + c.getReferencedBlockDescriptor())
						.collect(Collectors.toList()));
		// Identifiers follow list order 1, 2 and 3. Only R, which has a ROM default address,
		// counts one ROM block.
		assertEquals("1 1 1 0 0", numbers(nativeEa));
		assertEquals("2 1 2 1 0", numbers(redundantFee));
		assertEquals("3 2 3 0 0", numbers(datasetFee));
		assertSame(configuration("Fee_D_0"), datasetFee.getStartingMappedBlockConfiguration());
	}

	@Test
	void secondRunKeepsWhatIsMapped() {
		configureAll();
		List<BlockConfiguration> first = configurations();
		List<String> storage = storage();

		configureAll();

		assertEquals(storage, storage());
		// Neither BlockConfiguration nor DataObject overrides equals, so this compares identities
		// and proves the same objects were kept.
		assertEquals(first, configurations());
	}

	@Test
	void takenOrInvalidStartNumberMovesWithItsCopies() {
		BlockDescriptor removed = host.descriptor("X", BlockType.FEE_BLOCK, "NVM_BLOCK_NATIVE", 4);
		// X exists only in this first run, so its configuration is unused in the next one.
		host.configure(List.of(nativeEa, redundantFee, datasetFee, removed), moh);
		// the unused Fee_X takes R's number, and D's numbers get low bits that no start may have
		configuration("Fee_X").setBlockConfigurationBlockNumber(4, moh);
		// 21 & 3 is 1, not the start index 0, so MemAsValidator's index check fails for this
		// number.
		configuration("Fee_D_0").setBlockConfigurationBlockNumber(21, moh);
		configuration("Fee_D_1").setBlockConfigurationBlockNumber(22, moh);

		configureAll();

		// Fee_X is gone. R moves to base 2 (8 and 9) because of the clash on 4, and D takes base 1
		// (4 and 5).
		assertEquals(List.of("Ea_N EA_BLOCK 4", "Fee_R FEE_BLOCK 8", "Fee_R_Red FEE_BLOCK 9", "Fee_D_0 FEE_BLOCK 4",
				"Fee_D_1 FEE_BLOCK 5"), storage());
		assertEquals(2, redundantFee.getBlockBaseNumber());
		assertEquals(1, datasetFee.getBlockBaseNumber());
	}

	@Test
	void twoStartsOnOneNumberBothStay() {
		BlockDescriptor other = host.descriptor("A", BlockType.EA_BLOCK, "NVM_BLOCK_NATIVE", 10);
		host.configure(List.of(nativeEa, other), moh);
		// Ea_A takes N's number 4 and is marked as typed by a user.
		configuration("Ea_A").setBlockConfigurationBlockNumber(4, moh);
		configuration("Ea_A").setBlockNumberManuallyEdited(true, moh);

		host.configure(List.of(nativeEa, other), moh);
		host.configure(List.of(nativeEa, other), moh);

		// After two runs the hand-edited Ea_A keeps 4 and N moves to 8.
		assertEquals(List.of("Ea_N EA_BLOCK 8", "Ea_A EA_BLOCK 4"), storage());
	}

	@Test
	void managementTypeChangeRenames() {
		configureAll();
		// Renaming the start first shows that renaming follows the new management type, not the
		// old name.
		configuration("Fee_D_0").setName("Fee_D_0_1", moh);
		datasetFee.setBlockManagementType("NVM_BLOCK_NATIVE", moh);
		redundantFee.setBlockManagementType("NVM_BLOCK_DATASET", moh);

		configureAll();

		// R is now a dataset (Fee_R_0 and Fee_R_1 at 4 and 5) and D is native (Fee_D at 8), with
		// one NV block.
		assertEquals(List.of("Ea_N EA_BLOCK 4", "Fee_R_0 FEE_BLOCK 4", "Fee_R_1 FEE_BLOCK 5", "Fee_D FEE_BLOCK 8"),
				storage());
		assertEquals(1, datasetFee.getNvmNvBlockNum());
	}

	@Test
	void switchedBlockMovesToTheOtherType() {
		host.configure(List.of(nativeEa, redundantFee), moh);
		redundantFee.setTargetBlockType(BlockType.EA_BLOCK, moh);
		redundantFee.setNvmTargetReference("/Ea/Ea/EaBlockConfiguration/EaBlock", moh);

		host.configure(List.of(nativeEa, redundantFee), moh);

		// The configurations keep their Fee names but become Ea, and they take 8 and 9 because
		// Ea_N holds 4.
		assertEquals(List.of("Ea_N EA_BLOCK 4", "Fee_R EA_BLOCK 8", "Fee_R_Red EA_BLOCK 9"), storage());
		assertEquals(List.of("/Ea/Ea", "/Ea/Ea", "/Ea/Ea"),
				configurations().stream().map(BlockConfiguration::getLocation).collect(Collectors.toList()));
		assertEquals(2, redundantFee.getBlockBaseNumber());
	}

	@Test
	void deviceIdIsTheDriverIndexOfTheReferredModule() {
		configureAll();

		configureAll();

		assertEquals(1, nativeEa.getNvRAMDeviceId());
		assertEquals(2, redundantFee.getNvRAMDeviceId());

		// the Ea module was renamed: neither the reference nor the location names a module
		nativeEa.setNvmTargetReference("/Ea/Ea_Old/EaBlockConfiguration/EaBlock", moh);
		configuration("Ea_N").setLocation("/Ea/Ea_Old", moh);
		configureAll();

		// The device id stays at the Eep driver index 1.
		assertEquals(1, nativeEa.getNvRAMDeviceId());
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void unusedConfigurationsAreDeleted(boolean withHandler) {
		configureAll();

		// D is left out, so its configurations must disappear.
		host.configure(List.of(nativeEa, redundantFee), withHandler ? moh : null);

		assertEquals(List.of("Ea_N EA_BLOCK 4", "Fee_R FEE_BLOCK 4", "Fee_R_Red FEE_BLOCK 5"), storage());
	}

	@Test
	void newDescriptorReusesAnUnusedConfiguration() {
		configureAll();
		BlockConfiguration unused = configuration("Fee_D_0");
		unused.setBlockConfigurationNoOfWriteCycles(-5, moh);
		BlockDescriptor added = host.descriptor("X", BlockType.FEE_BLOCK, "NVM_BLOCK_NATIVE", 4);

		host.configure(List.of(nativeEa, redundantFee, added), moh);

		assertEquals(List.of("Ea_N EA_BLOCK 4", "Fee_R FEE_BLOCK 4", "Fee_R_Red FEE_BLOCK 5", "Fee_X FEE_BLOCK 8"),
				storage());
		// D's unused start is reused for X as the same object, takes number 8, and has its write
		// cycles reset from -5 to 10000.
		assertSame(unused, added.getStartingMappedBlockConfiguration());
		assertEquals(10000, unused.getBlockConfigurationNoOfWriteCycles());
	}

	@Test
	void configuredDescriptorsComeBeforeNewOnes() {
		host.configure(List.of(nativeEa), moh);
		BlockConfiguration configuration = nativeEa.getStartingMappedBlockConfiguration();
		BlockDescriptor reloaded = host.descriptor("N", BlockType.EA_BLOCK, "NVM_BLOCK_NATIVE", 10);
		// Identifier 5 marks this as an already configured descriptor, so it is handled before the
		// new one even though it comes second in the list.
		reloaded.setNvRamBlockIdentifier(5);
		BlockDescriptor added = host.descriptor("Y", BlockType.EA_BLOCK, "NVM_BLOCK_NATIVE", 10);

		host.configure(List.of(added, reloaded), moh);

		assertSame(configuration, reloaded.getStartingMappedBlockConfiguration());
		assertEquals(List.of("Ea_N EA_BLOCK 4", "Ea_Y EA_BLOCK 8"), storage());
		// The new descriptor gets the next identifier, 6, and Ea number 8.
		assertEquals(6, added.getNvRamBlockIdentifier());
	}

	@Test
	void clashingNameGetsSuffix() {
		host.configure(List.of(redundantFee), moh);
		// The redundant copy now holds the name that N's configuration would take.
		configuration("Fee_R_Red").setName("Ea_N", moh);

		host.configure(List.of(nativeEa, redundantFee), moh);

		// N's configuration gets the suffix "_1" and R's copy keeps "Ea_N".
		assertEquals(List.of("Fee_R FEE_BLOCK 4", "Ea_N FEE_BLOCK 5", "Ea_N_1 EA_BLOCK 4"), storage());
	}

	@Test
	void writeCyclesOutsideTheRangeAreReset() {
		configureAll();
		configuration("Ea_N").setBlockConfigurationNoOfWriteCycles(-1, moh);
		configuration("Fee_R").setBlockConfigurationNoOfWriteCycles(4294967296L, moh);
		configuration("Fee_R_Red").setBlockConfigurationNoOfWriteCycles(4294967295L, moh);
		configuration("Fee_D_0").setBlockConfigurationNoOfWriteCycles(0, moh);

		configureAll();

		// -1 and 2^32 go back to 10000, while 2^32 - 1 (the largest unsigned 32-bit value) and 0
		// stay. Fee_D_1 was never edited.
		assertEquals(List.of(10000L, 10000L, 4294967295L, 0L, 10000L), configurations().stream()
				.map(BlockConfiguration::getBlockConfigurationNoOfWriteCycles).collect(Collectors.toList()));
	}

	@Test
	void emptyCrcTypeAndNegativeCryptoSizeAddNothing() {
		nativeEa.setBlockUseCRC(true, moh);
		nativeEa.setNvmBlockCRCType("", moh);
		nativeEa.setNvMCryptoExtraInfoSize(-4, moh);
		redundantFee.setNvMCryptoExtraInfoSize(3, moh);

		host.configure(List.of(nativeEa, redundantFee), moh);

		// An empty CRC type and a negative crypto size leave N's length of 10 unchanged.
		assertEquals(10, configuration("Ea_N").getBlockConfigurationBlockSize());
		// R has no CRC, so 16 plus the crypto size of 3 gives 19.
		assertEquals(19, configuration("Fee_R_Red").getBlockConfigurationBlockSize());
	}

	@Test
	void numberAboveTheBaseIsKeptOnlyWhenEditedByHand() {
		host.configure(List.of(nativeEa, datasetFee), moh);
		BlockConfiguration edited = configuration("Fee_D_0");
		edited.setBlockConfigurationBlockNumber(12, moh);
		edited.setBlockNumberManuallyEdited(true, moh);
		configuration("Fee_D_1").setBlockConfigurationBlockNumber(13, moh);
		datasetFee.setBlockBaseNumber(2, moh);
		configuration("Ea_N").setBlockConfigurationBlockNumber(12, moh);
		nativeEa.setBlockBaseNumber(2, moh);

		host.configure(List.of(nativeEa, datasetFee), moh);

		// N's unedited 12 returns to 4 at base 1. D keeps the hand-typed 12 and 13, giving base 12
		// >> 2 = 3.
		assertEquals(List.of("Ea_N EA_BLOCK 4", "Fee_D_0 FEE_BLOCK 12", "Fee_D_1 FEE_BLOCK 13"), storage());
		assertEquals(1, nativeEa.getBlockBaseNumber());
		assertEquals(3, datasetFee.getBlockBaseNumber());
	}
}
