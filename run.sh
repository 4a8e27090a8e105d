#!/bin/bash
# Starts PostgreSQL when it is down, the two stand-ins in stubs/, and then the program on port 8080.
cd "$(dirname "$0")"
pg_isready -q -h 127.0.0.1 -p 5432 || pg_ctlcluster --skip-systemctl-redirect $(ls /etc/postgresql) main start
mkdir -p target
java stubs/SecretsManagerStub.java > target/secrets-stub.log 2>&1 &
java stubs/DriveStub.java > target/drive-stub.log 2>&1 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
export AWS_ENDPOINT_URL_SECRETS_MANAGER=http://127.0.0.1:18081 AWS_ACCESS_KEY_ID=local AWS_SECRET_ACCESS_KEY=local
export DRIVE_ROOT_URL=http://127.0.0.1:18082/
mvn -q -B spring-boot:run
