/*
 * Groups fixed text labels into nested interfaces, one per feature, some with a nested Stories or
 * OcsStory interface for that feature's story labels. Every field is implicitly public, static and
 * final because it sits in an interface, so each value is a compile-time constant that can be used
 * inside annotation arguments. Nothing here holds state or runs code.
 */
package com.garletia.mule.framework.test;

public interface AllureConstants {

    interface DslSyntaxResolution {

        /**
         * Features such as this one hold only a feature label and have no nested story interface.
         */
        String DSL_SYNTAX_RESOLUTION = "DSL Syntax Resolution";
    }

    interface DependencyResolution {

        String DEPENDENCY_RESOLUTION = "Dependency Resolution";
    }

    interface TypeCatalog {

        String TYPE_CATALOG = "Legacy type catalog";

        /**
         * Several features declare a nested interface with the same simple name Stories, so a
         * reference must be qualified by its feature, for example TypeCatalog.Stories.
         */
        interface Stories {

            String LEGACY_TYPE_CATALOG = "Legacy type catalog support";

            String STUDIO_POOR_READABILITY_COMPATIBILITY = "The type catalog loader can parse the types defined by Studio, even if there is a better way to represent that type";

            /**
             * This text names STUDIO_POOR_READABILITY_COMPATIBILITY by its field name, so renaming
             * that field leaves this label pointing at a name that no longer exists.
             */
            String IMPROVE_STUDIO_READABILITY = "These tests show an improved way to define types, compared to the ones annotated with STUDIO_POOR_READABILITY_COMPATIBILITY";

            String LEGACY_TYPE_OVERRIDES = "Legacy type overrides support";
        }
    }

    interface EmbeddedFrameworkFeature {

        String EMBEDDED_FRAMEWORK = "Embedded Framework";
    }

    interface OauthFeature {

        String OAUTH_SUPPORT = "OAuth support";

        /**
         * Unlike the other features, story labels here sit under OcsStory rather than Stories.
         */
        interface OcsStory {

            String OCS_SUPPORT = "OCS Support";
        }
    }

    interface TypiginFeature {

        String TYPING = "Typing";

        interface Stories {

            String TYPING_PROPAGATION = "Type Propagation";
            String TYPING_RESOLUTION = "Type Resolution";
            String TYPING_BINDING = "Binding Types Resolution";
            String BINDING_CONDITIONS = "Binding Conditions";
        }
    }

    interface DietToolingFeature {

        String DIET_TOOLING = "Diet Tooling";

        interface Stories {

            String TEST_CONNECTIVITY = "Test Connectivity";
            String METADATA_TYPES_RESOLUTION = "Metadata types resolution";
            String VALUE_PROVIDER = "Value Provider Resolution";
            String SAMPLE_DATA = "Sample Data Resolution";
            String ICON_SERVICE = "Icon Service Resolution";
        }
    }

    interface MessageSourceFeature {

        String MESSAGE_SOURCE_FEATURE = "Mule Framework Message Source Executio";

        interface Stories {

            String EXECUTE_SOURCE = "Execute Message Source";
        }
    }

    interface OperationExecutionFeature {

        String OPERATION_EXECUTION_FEATURE = "Mule Framework Operation Execution";

        interface Stories {

            String EXECUTE_OPERATION = "Execute operation";
            String EXECUTE_IGNORED_OPERATION = "Execute ignored operation";
        }
    }

    interface MuleFrameworkFeature {

        String MULE_FRAMEWORK = "Mule Framework";

        /**
         * Fourteen story labels share this single feature label.
         */
        interface Stories {

            String LIFECYCLE = "Mule Fwk lifecycle";
            String BUILD_WITH_SERVICES = "Build with custom services";
            String BUILD_WITH_PLUGINS = "Build with just plugins";
            String EXPRESSION_MANAGER = "Expression manager";
            String EXECUTION_CLASSLOADER = "Execution Classloader";
            String PROJECT_MODEL = "Project Model";
            String JAVA_VERSIONS_SUPPORT = "Java versions support";
            String RESOURCES = "Resources";
            String AUTOMATIC_CONFIGS_CREATION = "Automatic configs creation";
            String RUNTIME_EXTENSION_MODELS = "Runtime extension models";
            String AST_CREATION = "AST creation";
            String USAGE_MODE = "Usage mode";
            String REFRESH = "Refresh";
            String SCHEMA_GENERATION = "Schema generation";
        }
    }
}
