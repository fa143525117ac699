// Checks what the goals package and tree wrote for the sample app.
def app = new File(basedir, 'target/sample-app-mule-framework-application')
def model = new File(app, 'classloader-model.json').text
assert model.contains('"artifactId": "sample-connector"')
assert model.contains('"additionalPluginDependencies"')
assert model.contains('"artifactId": "commons-codec"')

def repository = new File(app, 'repository')
assert new File(repository, 'org/example/it/sample-connector/1.0.0/sample-connector-1.0.0-mule-plugin.jar').isFile()
assert new File(repository, 'org/example/it/sample-connector/1.0.0/sample-connector-1.0.0.pom').isFile()
// The plugin's own model lists its transitive dependency.
assert new File(repository, 'org/example/it/sample-connector/1.0.0/classloader-model.json').text.contains('"artifactId": "gson"')
assert new File(repository, 'com/google/code/gson/gson/2.13.2/gson-2.13.2.jar').isFile()
assert new File(repository, 'commons-codec/commons-codec/1.17.1/commons-codec-1.17.1.jar').isFile()

def tree = new File(basedir, 'target/dependency-tree.txt').text
assert tree.contains('org.slf4j:slf4j-api:jar:2.0.17:compile')
assert tree.contains('org.example.it:sample-connector:jar:mule-plugin:1.0.0:compile')
assert tree.contains('com.google.code.gson:gson:jar:2.13.2:compile')
assert tree.contains('commons-codec:commons-codec:jar:1.17.1:compile')
return true
